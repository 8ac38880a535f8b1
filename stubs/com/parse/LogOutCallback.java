// Stand-in for the Parse Android SDK's LogOutCallback (com.parse, not served by any registry):
// told on the main thread when a background log out ends; e is null or the ParseException.
package com.parse;

public interface LogOutCallback {
	void done(Throwable e);
}
