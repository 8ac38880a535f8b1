// Stand-in for the Parse Android SDK's ParseACL (com.parse, not served by any registry): read and
// write rights per user id and for the public ("*"), sent as the "ACL" field of the REST API.
// The default ACL is given to new objects when they are first saved.
package com.parse;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseACL {
	private static ParseACL defaultACL;
	private static boolean defaultWithCurrentUser;

	private final JSONObject permissions = new JSONObject();

	public ParseACL() {
	}

	public static void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
		defaultACL = acl == null ? null : fromJson(acl.toJson());
		defaultWithCurrentUser = withAccessForCurrentUser;
	}

	public void setPublicReadAccess(boolean allowed) {
		set("*", "read", allowed);
	}

	public void setWriteAccess(ParseUser user, boolean allowed) {
		if (user == null || user.getObjectId() == null)
			throw new IllegalArgumentException("Cannot give rights to a user that has not been saved");
		set(user.getObjectId(), "write", allowed);
	}

	private synchronized void set(String id, String right, boolean allowed) {
		try {
			JSONObject entry = permissions.optJSONObject(id);
			if (entry == null)
				entry = new JSONObject();
			if (allowed)
				entry.put(right, true);
			else
				entry.remove(right);
			if (entry.length() == 0)
				permissions.remove(id);
			else
				permissions.put(id, entry);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of the default ACL for a new object, with the current user's rights if asked for. */
	static ParseACL defaultForNewObject() {
		if (defaultACL == null)
			return null;
		ParseACL acl = fromJson(defaultACL.toJson());
		ParseUser user = ParseUser.getCurrentUser();
		if (defaultWithCurrentUser && user != null && user.getObjectId() != null) {
			acl.set(user.getObjectId(), "read", true);
			acl.set(user.getObjectId(), "write", true);
		}
		return acl;
	}

	synchronized JSONObject toJson() {
		try {
			return new JSONObject(permissions.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static ParseACL fromJson(JSONObject json) {
		ParseACL acl = new ParseACL();
		for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
			String id = ids.next();
			JSONObject entry = json.optJSONObject(id);
			if (entry == null)
				continue;
			if (entry.optBoolean("read"))
				acl.set(id, "read", true);
			if (entry.optBoolean("write"))
				acl.set(id, "write", true);
		}
		return acl;
	}
}
