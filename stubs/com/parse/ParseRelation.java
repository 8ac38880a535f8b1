// Stand-in for the Parse Android SDK's ParseRelation (com.parse, not served by any registry): the
// objects held in a relation field of a parent object, read with a query that the Parse REST API
// answers through "$relatedTo". When the target class is not known yet (the parent was not
// fetched), the query asks the server for it with redirectClassNameForKey.
package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseRelation<T extends ParseObject> {
	private final ParseObject parent;
	private final String key;
	private final String targetClass;

	ParseRelation(ParseObject parent, String key, String targetClass) {
		this.parent = parent;
		this.key = key;
		this.targetClass = targetClass;
	}

	String getTargetClass() {
		return targetClass;
	}

	public ParseQuery<T> getQuery() {
		ParseQuery<T> query = new ParseQuery<>(targetClass != null ? targetClass : parent.getClassName());
		if (targetClass == null)
			query.setRedirectClassNameForKey(key);
		query.whereRelatedTo(parent, key);
		return query;
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("__type", "Relation").put("className", targetClass);
	}
}
