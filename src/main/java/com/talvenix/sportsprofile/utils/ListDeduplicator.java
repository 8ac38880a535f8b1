/*
 * Walks the list once and compares each item only with the last one kept, so equal items that are
 * not adjacent survive: [1, 1, 2, 1] gives [1, 2, 1]. The input list is not changed.
 */
package com.talvenix.sportsprofile.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops repeated items from a sorted list: of the items that compare as equal (compareTo 0) the
 * first one is kept.
 */
public class ListDeduplicator {
	@SuppressWarnings("unchecked")
	public static <T extends Comparable> List<T> deduplicate(List<T> sorted) {
		List<T> result = new ArrayList<>();
		T last = null;
		for (T item : sorted) {
			if (last != null && last.compareTo(item) == 0)
				continue;
			result.add(item);
			last = item;
		}
		return result;
	}
}
