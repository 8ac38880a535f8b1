/*
 * Parses the levels XML resource once into a static cached list of DataRecord and answers lookups
 * by level id. getLevel and getLevels both read through getLevels, which triggers the parse on
 * first use. If parsing throws, the cache is reset to null, so getLevels returns null and the next
 * call parses again.
 */
package com.talvenix.running.data;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.talvenix.running.core.AppResources;
import com.talvenix.running.core.DataRecord;
import com.talvenix.running.tracking.XmlAttributes;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LevelsLoader {
	private static List<DataRecord> levels;

	public static DataRecord getLevel(Context context, int type) {
		List<DataRecord> result = getLevels(context);
		for (DataRecord item : result) {
			// Linear scan over the cached list; the first record whose type equals the requested
			// id wins, and null is returned when none matches.
			if (item.type == type)
				return item;
		}

		return null;
	}

	public static List<DataRecord> getLevels(Context context) {
		if (levels == null)
			loadLevels(context);
		return levels;
	}

	private static void loadLevels(Context context) {
		try (XmlResourceParser parser = context.getResources().getXml(AppResources.ResourceIds.levels)) {

			levels = new ArrayList<>();
			DataRecord record = null;

			// getName is null for non-tag events, which the equals checks on literals tolerate, so
			// text and other events fall through.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String name = parser.getName();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if ("level".equals(name)) {
							record = new DataRecord();
							// Attributes map onto generic fields: level id to type, image to name.
							record.type = XmlAttributes.getIntAttribute(parser, "id", 0);
							record.name = parser.getAttributeValue(null, "image");
						} else if ("week".equals(name)) {
							// A week tag's begin and end are stored in duration and distance;
							// PlanLoader reads them as an inclusive week range.
							record.duration = XmlAttributes.getIntAttribute(parser, "begin", 0);
							record.distance = XmlAttributes.getIntAttribute(parser, "end", 0);
						} else if ("target".equals(name)) {
							// Target nonstop and total are stored in repeats and rest.
							record.repeats = XmlAttributes.getIntAttribute(parser, "nonstop", 0);
							record.rest = XmlAttributes.getIntAttribute(parser, "total", 0);
						}
						break;
					case XmlPullParser.END_TAG:
						if ("level".equals(name)) {
							// A record is added only when its closing level tag is reached.
							levels.add(record);
							record = null;
						}
						break;
				}
			}
		} catch (Exception e) {
			levels = null;
			e.printStackTrace();
		}
	}
}
