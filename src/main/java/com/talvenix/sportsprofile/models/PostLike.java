/*
 * Maps Parse "Like" rows, from which loadLikes reads just the liked post's id.
 */
package com.talvenix.sportsprofile.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Like")
public class PostLike extends ParseObject {
	public String getPostId() {
		return getParseObject("post").getObjectId();
	}
}
