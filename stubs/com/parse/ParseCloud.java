// Stand-in for the Parse Android SDK's ParseCloud (com.parse, not served by any registry): calls a
// cloud code function of the parse-server (POST functions/NAME with the parameters as JSON) and
// decodes its "result" (objects come back as instances of their registered subclasses).
package com.parse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import bolts.Task;

public class ParseCloud {
	@SuppressWarnings("unchecked")
	public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
		Object body;
		try {
			body = ParseRest.encode(params, false, null);
		} catch (JSONException e) {
			throw new ParseException(ParseException.INVALID_JSON, e.getMessage(), e);
		}
		JSONObject answer = ParseRest.request("POST", "functions/" + name, null, body instanceof JSONObject ? (JSONObject) body : new JSONObject());
		return (T) ParseRest.decode(answer.opt("result"));
	}

	public static <T> Task<T> callFunctionInBackground(final String name, final Map<String, ?> params) {
		return Task.callInBackground(() -> callFunction(name, params));
	}
}
