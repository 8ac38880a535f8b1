// Stand-in for the Parse Android SDK's ParseQuery (com.parse, not served by any registry): builds
// the "where" JSON of the Parse REST API (equality, $ne, $regex, $nearSphere, $inQuery, $or,
// $relatedTo) and runs it on the server (GET classes/NAME with where, order, limit, include), or,
// after fromPin / fromLocalDatastore, on the objects of the client's local datastore (which knows
// equality, $ne, $regex, $in, $nearSphere and $or).
package com.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bolts.Task;

public class ParseQuery<T extends ParseObject> {
	private final String className;
	private final JSONObject where = new JSONObject();
	private final Set<String> includes = new LinkedHashSet<>();
	private final List<String> order = new ArrayList<>();
	private int limit = -1;
	private boolean fromLocal;
	private String pinName;
	private String redirectClassNameForKey;

	public ParseQuery(Class<T> subclass) {
		this(ParseObject.classNameOf(subclass));
	}

	public ParseQuery(String className) {
		this.className = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(Class<T> subclass) {
		return new ParseQuery<>(subclass);
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<>(className);
	}

	/** Objects that match any of the queries (all of one class). */
	public static <T extends ParseObject> ParseQuery<T> or(List<ParseQuery<T>> queries) {
		if (queries.isEmpty())
			throw new IllegalArgumentException("or() needs at least one query");
		ParseQuery<T> query = new ParseQuery<>(queries.get(0).className);
		JSONArray any = new JSONArray();
		for (ParseQuery<T> q : queries) {
			if (!q.className.equals(query.className))
				throw new IllegalArgumentException("or() of queries on different classes");
			any.put(q.where);
		}
		query.put("$or", any);
		return query;
	}

	String getClassName() {
		return className;
	}

	void setRedirectClassNameForKey(String key) {
		redirectClassNameForKey = key;
	}

	private void put(String key, Object value) {
		try {
			where.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object encode(Object value) {
		try {
			return ParseRest.encode(value, false, null);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Adds an operator ("$ne", ...) to the conditions on key. */
	private ParseQuery<T> addCondition(String key, String operator, Object value) {
		JSONObject condition = where.optJSONObject(key);
		if (condition == null || !isOperatorObject(condition))
			condition = new JSONObject();
		try {
			condition.put(operator, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		put(key, condition);
		return this;
	}

	private static boolean isOperatorObject(JSONObject json) {
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			if (keys.next().startsWith("$"))
				return true;
		return false;
	}

	// ---- conditions ----

	public ParseQuery<T> whereEqualTo(String key, Object value) {
		put(key, encode(value));
		return this;
	}

	public ParseQuery<T> whereNotEqualTo(String key, Object value) {
		return addCondition(key, "$ne", encode(value));
	}

	public ParseQuery<T> whereStartsWith(String key, String prefix) {
		return addCondition(key, "$regex", "^" + Pattern.quote(prefix));
	}

	public ParseQuery<T> whereWithinKilometers(String key, ParseGeoPoint point, double maxDistance) {
		addCondition(key, "$nearSphere", encode(point));
		return addCondition(key, "$maxDistance", maxDistance / ParseGeoPoint.EARTH_RADIUS_KM); // radians, as parse-server reads it
	}

	public ParseQuery<T> whereMatchesQuery(String key, ParseQuery<?> query) {
		try {
			return addCondition(key, "$inQuery", new JSONObject().put("where", query.where).put("className", query.className));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Makes the where clause match the objects in the relation key of object. */
	void whereRelatedTo(ParseObject object, String key) {
		try {
			put("$relatedTo", new JSONObject().put("object", object.toPointer()).put("key", key));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public ParseQuery<T> include(String key) {
		includes.add(key);
		return this;
	}

	public ParseQuery<T> orderByAscending(String key) {
		order.clear();
		order.add(key);
		return this;
	}

	public ParseQuery<T> orderByDescending(String key) {
		order.clear();
		order.add("-" + key);
		return this;
	}

	public ParseQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	/** Runs on the objects pinned under name in the local datastore. */
	public ParseQuery<T> fromPin(String name) {
		fromLocal = true;
		pinName = name;
		return this;
	}

	/** Runs on all objects of the local datastore. */
	public ParseQuery<T> fromLocalDatastore() {
		fromLocal = true;
		pinName = null;
		return this;
	}

	// ---- running ----

	public List<T> find() throws ParseException {
		return fromLocal ? findLocal() : findOnServer();
	}

	public Task<List<T>> findInBackground() {
		return Task.callInBackground(this::find);
	}

	public T get(String objectId) throws ParseException {
		ParseQuery<T> query = new ParseQuery<>(className);
		try {
			query.where.put("objectId", objectId);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		query.includes.addAll(includes);
		query.fromLocal = fromLocal;
		query.pinName = pinName;
		query.limit = 1;
		List<T> found = query.find();
		if (found.isEmpty())
			throw new ParseException(ParseException.OBJECT_NOT_FOUND, "No " + className + " with id " + objectId);
		return found.get(0);
	}

	public Task<T> getInBackground(final String objectId) {
		return Task.callInBackground(() -> get(objectId));
	}

	@SuppressWarnings("unchecked")
	private List<T> findOnServer() throws ParseException {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("where", where.toString());
		if (limit >= 0)
			params.put("limit", Integer.toString(limit));
		if (!order.isEmpty())
			params.put("order", String.join(",", order));
		if (!includes.isEmpty())
			params.put("include", String.join(",", includes));
		if (redirectClassNameForKey != null)
			params.put("redirectClassNameForKey", redirectClassNameForKey);
		JSONObject answer = ParseRest.request("GET", ParseRest.classPath(className), params, null);
		String resultClass = answer.optString("className", className);
		JSONArray results = answer.optJSONArray("results");
		List<T> list = new ArrayList<>();
		for (int i = 0; results != null && i < results.length(); i++)
			list.add((T) ParseObject.fromJson(resultClass, results.optJSONObject(i)));
		return list;
	}

	@SuppressWarnings("unchecked")
	private List<T> findLocal() throws ParseException {
		List<T> list = new ArrayList<>();
		for (ParseObject object : LocalStore.objects(pinName))
			if (className.equals(object.getClassName()) && matches(object, where))
				list.add((T) object);
		if (!order.isEmpty()) {
			Collections.sort(list, (a, b) -> {
				for (String key : order) {
					boolean descending = key.startsWith("-");
					String field = descending ? key.substring(1) : key;
					int c = compareValues(localValue(a, field), localValue(b, field));
					if (c != 0)
						return descending ? -c : c;
				}
				return 0;
			});
		}
		if (limit >= 0 && list.size() > limit)
			return new ArrayList<>(list.subList(0, limit));
		return list;
	}

	private static Object localValue(ParseObject object, String key) {
		switch (key) {
			case "objectId":
				return object.getObjectId();
			case "createdAt":
			case "_created_at":
				return object.getCreatedAt();
			case "updatedAt":
			case "_updated_at":
				return object.getUpdatedAt();
			default:
				return object.isDataAvailable(key) ? object.get(key) : null;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof Comparable && a.getClass() == b.getClass())
			return ((Comparable) a).compareTo(b);
		return 0;
	}

	private static boolean matches(ParseObject object, JSONObject where) throws ParseException {
		for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object condition = where.opt(key);
			if ("$or".equals(key)) {
				JSONArray any = (JSONArray) condition;
				boolean matched = false;
				for (int i = 0; i < any.length() && !matched; i++)
					matched = matches(object, any.optJSONObject(i));
				if (!matched)
					return false;
			} else if (key.startsWith("$")) {
				throw new ParseException(ParseException.INVALID_QUERY, key + " is not supported by the local datastore");
			} else {
				Object value = localValue(object, key);
				if (!matchesCondition(value, condition))
					return false;
			}
		}
		return true;
	}

	private static boolean matchesCondition(Object value, Object condition) throws ParseException {
		Object encoded;
		try {
			encoded = value instanceof ParseObject && ((ParseObject) value).getObjectId() == null ? null
					: value == null ? null : ParseRest.encode(value, false, null);
		} catch (JSONException e) {
			return false;
		}
		if (!(condition instanceof JSONObject) || !isOperatorObject((JSONObject) condition))
			return equalsOrContains(encoded, condition);
		JSONObject operators = (JSONObject) condition;
		for (Iterator<String> ops = operators.keys(); ops.hasNext(); ) {
			String op = ops.next();
			Object operand = operators.opt(op);
			switch (op) {
				case "$ne":
					if (equalsOrContains(encoded, operand))
						return false;
					break;
				case "$in": {
					JSONArray options = (JSONArray) operand;
					boolean found = false;
					for (int i = 0; i < options.length() && !found; i++)
						found = equalsOrContains(encoded, options.opt(i));
					if (!found)
						return false;
					break;
				}
				case "$regex":
					if (!(value instanceof String) || !Pattern.compile((String) operand).matcher((String) value).find())
						return false;
					break;
				case "$nearSphere": {
					if (!(value instanceof ParseGeoPoint))
						return false;
					JSONObject point = (JSONObject) operand;
					double km = ((ParseGeoPoint) value).distanceInKilometersTo(new ParseGeoPoint(point.optDouble("latitude"), point.optDouble("longitude")));
					if (operators.has("$maxDistance") && km > operators.optDouble("$maxDistance") * ParseGeoPoint.EARTH_RADIUS_KM)
						return false;
					break;
				}
				case "$maxDistance":
					break;
				default:
					// Only $ne, $in, $regex, $nearSphere and $maxDistance are evaluated against
					// local objects here, and any other operator fails with INVALID_QUERY. The
					// Parse Android SDK's offline query logic also evaluates comparison operators
					// such as $lt, $gt and $exists, so such queries fail locally only in this
					// stub.
					throw new ParseException(ParseException.INVALID_QUERY, op + " is not supported by the local datastore");
			}
		}
		return true;
	}

	/** Equality as the REST API means it; an array field matches when it holds the value. */
	private static boolean equalsOrContains(Object encoded, Object expected) {
		if (expected == JSONObject.NULL)
			expected = null;
		if (encoded instanceof JSONArray && !(expected instanceof JSONArray)) {
			JSONArray array = (JSONArray) encoded;
			for (int i = 0; i < array.length(); i++)
				if (ParseRest.jsonEquals(array.opt(i), expected))
					return true;
			return false;
		}
		return ParseRest.jsonEquals(encoded, expected);
	}
}
