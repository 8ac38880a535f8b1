// Part of the stand-in for the Parse Android SDK (com.parse, not served by any registry): the HTTP
// client of the Parse REST API (java.net.HttpURLConnection + org.json) and the JSON encoding of
// values that the REST API defines (pointers, objects, dates, geo points, relations, ACLs).
package com.parse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ParseRest {
	private ParseRest() {
	}

	static final class Response {
		final int status;
		final JSONObject json;

		Response(int status, JSONObject json) {
			this.status = status;
			this.json = json;
		}
	}

	/**
	 * One REST call. path is relative to the server URL ("classes/Post", "users", "functions/x");
	 * params go into the query string, body (if any) is sent as JSON. The current user's session
	 * token goes along when there is one (not to log in or sign up). An answer with an error code becomes a
	 * com.parse.ParseException with the server's code and message.
	 */
	static Response call(String method, String path, Map<String, String> params, JSONObject body) throws com.parse.ParseException {
		HttpURLConnection connection = null;
		try {
			StringBuilder url = new StringBuilder(Parse.getServer()).append(path);
			if (params != null && !params.isEmpty()) {
				char separator = '?';
				for (Map.Entry<String, String> param : params.entrySet()) {
					url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
					separator = '&';
				}
			}
			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", "application/json");
			if (Parse.getApplicationId() != null)
				connection.setRequestProperty("X-Parse-Application-Id", Parse.getApplicationId());
			// logging in and signing up ("login", POST "users") go without the current user's session
			String sessionToken = "login".equals(path) || "POST".equals(method) && "users".equals(path) ? null : ParseUser.getCurrentSessionToken();
			if (sessionToken != null)
				connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
			if (body != null) {
				byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(bytes);
				}
			}
			int status = connection.getResponseCode();
			String text = readAll(status >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream());
			JSONObject json;
			try {
				json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
			} catch (JSONException e) {
				throw new com.parse.ParseException(status >= HttpURLConnection.HTTP_BAD_REQUEST ? com.parse.ParseException.OTHER_CAUSE : com.parse.ParseException.INVALID_JSON,
						"HTTP " + status + ": " + text, e);
			}
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST || json.has("error")) {
				throw new com.parse.ParseException(json.optInt("code", com.parse.ParseException.OTHER_CAUSE),
						json.optString("error", "HTTP " + status));
			}
			return new Response(status, json);
		} catch (IOException e) {
			throw new com.parse.ParseException(com.parse.ParseException.CONNECTION_FAILED, e.toString(), e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	static JSONObject request(String method, String path, Map<String, String> params, JSONObject body) throws com.parse.ParseException {
		return call(method, path, params, body).json;
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null)
			return "";
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/** REST path of a class: users live under "users", other classes under "classes/NAME". */
	static String classPath(String className) {
		return "_User".equals(className) ? "users" : "classes/" + className;
	}

	// ---- dates ----

	private static SimpleDateFormat isoFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	static String formatDate(Date date) {
		return isoFormat().format(date);
	}

	static Date parseDate(Object value) {
		if (value instanceof JSONObject)
			value = ((JSONObject) value).optString("iso", null);
		if (!(value instanceof String))
			return null;
		try {
			return isoFormat().parse((String) value);
		} catch (ParseException e) {
			return null;
		}
	}

	// ---- values ----

	/**
	 * Encodes a field value for the REST API. A ParseObject becomes a pointer, or (full, for the
	 * local datastore) the whole object when its data is at hand; seen breaks cycles.
	 */
	static Object encode(Object value, boolean full, Set<ParseObject> seen) throws JSONException {
		if (value == null || value == JSONObject.NULL)
			return JSONObject.NULL;
		if (value instanceof String || value instanceof Number || value instanceof Boolean)
			return value;
		if (value instanceof Date)
			return new JSONObject().put("__type", "Date").put("iso", formatDate((Date) value));
		if (value instanceof ParseObject) {
			ParseObject object = (ParseObject) value;
			if (full && object.isDataAvailable() && seen.add(object))
				return object.toFullJson(seen);
			return object.toPointer();
		}
		if (value instanceof ParseGeoPoint)
			return ((ParseGeoPoint) value).toJson();
		if (value instanceof ParseACL)
			return ((ParseACL) value).toJson();
		if (value instanceof ParseRelation)
			return ((ParseRelation<?>) value).toJson();
		if (value instanceof JSONObject || value instanceof JSONArray)
			return value;
		if (value instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				json.put(String.valueOf(entry.getKey()), encode(entry.getValue(), full, seen));
			return json;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value)
				array.put(encode(item, full, seen));
			return array;
		}
		if (value instanceof Object[]) {
			JSONArray array = new JSONArray();
			for (Object item : (Object[]) value)
				array.put(encode(item, full, seen));
			return array;
		}
		throw new IllegalArgumentException("Cannot store a " + value.getClass().getName() + " in a ParseObject");
	}

	/** Decodes a REST API value: typed objects by their "__type", arrays into lists. */
	static Object decode(Object json) {
		if (json == null || json == JSONObject.NULL)
			return null;
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			List<Object> list = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++)
				list.add(decode(array.opt(i)));
			return list;
		}
		if (!(json instanceof JSONObject))
			return json;
		JSONObject object = (JSONObject) json;
		String type = object.optString("__type", "");
		switch (type) {
			case "Date":
				return parseDate(object);
			case "Pointer":
				return ParseObject.createWithoutData(object.optString("className"), object.optString("objectId"));
			case "Object":
				return ParseObject.fromJson(object.optString("className"), object);
			case "GeoPoint":
				return new ParseGeoPoint(object.optDouble("latitude"), object.optDouble("longitude"));
			case "Relation":
				return new ParseRelation<ParseObject>(null, null, object.optString("className", null));
			default:
				return object;
		}
	}

	/** Whether two encoded values are equal: pointers by class and id, numbers by value. */
	static boolean jsonEquals(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		if (a instanceof JSONObject && b instanceof JSONObject) {
			JSONObject x = (JSONObject) a, y = (JSONObject) b;
			if ("Pointer".equals(x.optString("__type")) || "Object".equals(x.optString("__type")))
				return x.optString("className").equals(y.optString("className"))
						&& x.optString("objectId").equals(y.optString("objectId")) && x.has("objectId");
			if (x.length() != y.length())
				return false;
			for (Iterator<String> keys = x.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (!jsonEquals(x.opt(key), y.opt(key)))
					return false;
			}
			return true;
		}
		if (a instanceof JSONArray && b instanceof JSONArray) {
			JSONArray x = (JSONArray) a, y = (JSONArray) b;
			if (x.length() != y.length())
				return false;
			for (int i = 0; i < x.length(); i++)
				if (!jsonEquals(x.opt(i), y.opt(i)))
					return false;
			return true;
		}
		return a == null ? b == null : a.equals(b);
	}
}
