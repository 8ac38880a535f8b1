/*
 * Parses an integer from an attribute of the parser's current tag, looked up with no namespace,
 * and falls back to a given default.
 */
package com.talvenix.running.tracking;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads typed attribute values from the data files in res/xml.
 */
public class XmlAttributes {

	// A missing or non-numeric attribute gives defValue.
	public static int getIntAttribute(XmlPullParser parser, String name, int defValue) {
		String value = parser.getAttributeValue(null, name);
		if (value == null)
			return defValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}
}
