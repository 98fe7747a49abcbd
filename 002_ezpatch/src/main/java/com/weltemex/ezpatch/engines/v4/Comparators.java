/*
 * Builds comparators that order lists and arrays element by element, using a given element
 * comparator or, by default, natural order with null elements first.
 */
package com.weltemex.ezpatch.engines.v4;

import java.util.Comparator;
import java.util.List;

public class Comparators {
	
	public static <T extends Comparable<? super T>> Comparator<List<T>> getListComparator() {
		return getListComparator(Comparator.<T>nullsFirst(Comparator.<T>naturalOrder()));
	}
	
	public static <T> Comparator<List<T>> getListComparator(Comparator<T> comp) {
		return new Comparator<List<T>>() {
			@Override
			public int compare(List<T> o1, List<T> o2) {
				if (o1 == o2) {
					return 0;
				} else if (o1 == null || o2 == null) {
					// A null container sorts before any non-null one.
					return o1 == null? -1 : 1;
				} else {
					int o1size = o1.size();
					int o2size = o2.size();
					int length = o1size > o2size? o1size : o2size;
					for (int i = 0; i < length; i++) {
						// Once one side runs out, the shorter one sorts after the longer: [a]
						// against [a, b] returns 1 at i = 1.
						if (o1size <= i) {
							return 1;
						} else if (o2size <= i) {
							return -1;
						}
						// The first unequal element decides; equal lengths with all elements equal
						// give 0.
						int result = comp.compare(o1.get(i), o2.get(i));
						if (result != 0) {
							return result;
						}
					}
					return 0;
				}
			}
		};
	}
	
	public static <T extends Comparable<? super T>> Comparator<T[]> getArrayComparator() {
		return getArrayComparator(Comparator.<T>nullsFirst(Comparator.<T>naturalOrder()));
	}
	
	public static <T> Comparator<T[]> getArrayComparator(Comparator<T> comp) {
		return new Comparator<T[]>() {
			@Override
			public int compare(T[] o1, T[] o2) {
				if (o1 == o2) {
					return 0;
				} else if (o1 == null || o2 == null) {
					return o1 == null? -1 : 1;
				} else {
					int length = o1.length > o2.length? o1.length : o2.length;
					for (int i = 0; i < length; i++) {
						// Same rule as the list version: a shorter array matching the longer one's
						// prefix compares greater.
						if (o1.length <= i) {
							return 1;
						} else if (o2.length <= i) {
							return -1;
						}
						int result = comp.compare(o1[i], o2[i]);
						if (result != 0) {
							return result;
						}
					}
					return 0;
				}
			}
		};
	}
	
}
