package com.weltemex.ezpatch.engines.v4;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Pairs used as stack frames by the reference checks.
 */
public class Entries {

	private Entries() {
		throw new UnsupportedOperationException();
	}

	public static <K, V> Map.Entry<K, V> of(K key, V value) {
		return new AbstractMap.SimpleEntry<>(key, value);
	}
}
