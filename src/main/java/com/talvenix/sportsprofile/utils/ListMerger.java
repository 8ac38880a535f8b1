/*
 * Sorts copies of both lists and walks them together like a merge, so the changes come out in key
 * order. The inputs are never reordered or edited.
 */
package com.talvenix.sportsprofile.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Diffs two lists of the same items: left is the local list, right the cloud one. Items that
 * compare as equal (compareTo 0) are two versions of one item, and the resolver tells which version
 * wins. Both lists are walked in sorted order.
 */
public class ListMerger {
	public enum ChangeType {
		/** The item exists only on the right: add it to the left. */
		AppendLeft,
		/** The item exists only on the left: add it to the right. */
		AppendRight,
		/** The right version wins: it replaces the left one. */
		UpdateInLeft,
		/** The left version wins: it replaces the right one. */
		UpdateInRight
	}

	public static class Change<T> {
		public final ChangeType changeType;
		/** The version to append or to write over the other one. */
		public final T value;

		public Change(ChangeType changeType, T value) {
			this.changeType = changeType;
			this.value = value;
		}
	}

	public interface ChangeResolver<T> {
		/**
		 * @return a negative number when a (left) wins, a positive one when b (right) wins, 0 when
		 * the two versions need no update
		 */
		int resolve(T a, T b);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Comparable> List<Change<T>> merge(List<T> left, List<T> right, ChangeResolver<T> resolver) {
		// Copies, so sorting leaves the callers' lists as they were.
		List<T> l = new ArrayList<>(left);
		List<T> r = new ArrayList<>(right);
		Collections.sort(l);
		Collections.sort(r);

		List<Change<T>> changes = new ArrayList<>();
		int i = 0, j = 0;
		// Duplicate keys within one list pair up one by one with the other side, and the extras
		// become appends.
		while (i < l.size() && j < r.size()) {
			T a = l.get(i);
			T b = r.get(j);
			int order = a.compareTo(b);
			// a sorts before b, so no right item can match it and it exists only on the left.
			if (order < 0) {
				changes.add(new Change<>(ChangeType.AppendRight, a));
				i++;
			} else if (order > 0) {
				changes.add(new Change<>(ChangeType.AppendLeft, b));
				j++;
			} else {
				// A resolver result of 0 adds no change, and both indexes still advance.
				int winner = resolver.resolve(a, b);
				if (winner < 0)
					changes.add(new Change<>(ChangeType.UpdateInRight, a));
				else if (winner > 0)
					changes.add(new Change<>(ChangeType.UpdateInLeft, b));
				i++;
				j++;
			}
		}
		// Once one list ends, the rest of the other list is one-sided: left [1, 3] and right [2]
		// give AppendRight 1, AppendLeft 2, then AppendRight 3.
		for (; i < l.size(); i++)
			changes.add(new Change<>(ChangeType.AppendRight, l.get(i)));
		for (; j < r.size(); j++)
			changes.add(new Change<>(ChangeType.AppendLeft, r.get(j)));
		return changes;
	}
}
