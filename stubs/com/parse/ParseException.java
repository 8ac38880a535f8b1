// Stand-in for the Parse Android SDK's ParseException (com.parse, not served by any registry):
// an error of a Parse REST API call, carrying the numeric error code the server answered with.
package com.parse;

public class ParseException extends Exception {
	public static final int OTHER_CAUSE = -1;
	public static final int CONNECTION_FAILED = 100;
	public static final int OBJECT_NOT_FOUND = 101;
	public static final int INVALID_QUERY = 102;
	public static final int INVALID_JSON = 107;
	public static final int INVALID_SESSION_TOKEN = 209;

	private final int code;

	public ParseException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ParseException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public ParseException(Throwable cause) {
		super(cause);
		this.code = OTHER_CAUSE;
	}

	public int getCode() {
		return code;
	}
}
