/*
 * Maps the Parse class "Comment": each row ties a user to a Post through the "user" and "post"
 * pointers and carries a free-form JSON object under "data".
 */
package com.talvenix.sportsprofile.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;

@ParseClassName("Comment")
public class Comment extends ParseObject {
	public ParseUser getUser() {
		return getParseUser("user");
	}

	public void setPost(Post post) {
		put("post", post);
	}

	public void setUser(ParseUser user) {
		put("user", user);
	}

	public void setData(JSONObject data) {
		put("data", data);
	}

	public Post getPost() {
		return (Post) getParseObject("post");
	}

	public JSONObject getData() {
		return getJSONObject("data");
	}
}
