/*
 * Groups a command-line array into a map from lower-cased option name to one value list per
 * occurrence. Single-valued options and flags are then read under a set of alias names. The
 * getAndRemove variants delete those aliases afterwards, so later readers see only unconsumed
 * options.
 */
package com.weltemex.ezpatch.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Args {

	private Args() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Values before the first option go under the null key. Example: a -x 1 -x -5 /Y gives
	 * {null:[[a]], x:[[1],[-5]], y:[[]]}; -5 stays a value because it parses as a number.
	 */
	public static Map<String, List<List<String>>> loadFrom(String[] args) {
		Map<String, List<List<String>>> loaded = new HashMap<>();
		String key = null;
		List<String> value = new ArrayList<>();
		for (String arg : args) {
			// An empty argument gets 0 and is therefore taken as a value.
			char first = arg.isEmpty() ? 0 : arg.charAt(0);
			if (first == '/' || (first == '-' && !isNumber(arg))) {
				if (key != null || !value.isEmpty()) {
					if (!loaded.containsKey(key)) {
						loaded.put(key, new ArrayList<>());
					}
					loaded.get(key).add(value);
				}
				// Only one leading sign is dropped, so --help becomes the key -help.
				key = arg.substring(1).toLowerCase();
				value = new ArrayList<>();
			} else {
				value.add(arg);
			}
		}
		// Flushes the last group. A trailing option with no values becomes an empty list, which
		// getBool reads as set.
		if (key != null || !value.isEmpty()) {
			if (!loaded.containsKey(key)) {
				loaded.put(key, new ArrayList<>());
			}
			loaded.get(key).add(value);
		}
		return loaded;
	}

	/**
	 * Anything Long or Double can parse counts as a number, including -1e3 and -Infinity.
	 */
	private static boolean isNumber(String text) {
		try {
			Long.parseLong(text);
			return true;
		} catch (NumberFormatException e) {
			try {
				Double.parseDouble(text);
				return true;
			} catch (NumberFormatException e2) {
				return false;
			}
		}
	}

	public static String getAndRemove(Map<String, List<List<String>>> args, String[] keys) {
		String result = get(args, keys);
		// Removal happens only after get returns; if get throws, the map is left unchanged.
		for (String key : keys)
			args.remove(key);
		return result;
	}

	public static String get(Map<String, List<List<String>>> args, String[] keys) {
		// Sorts the caller's alias array in place so binarySearch can match keys. Returns null
		// when no alias is present.
		Arrays.sort(keys);
		String result = null;
		for (Map.Entry<String, List<List<String>>> entry : args.entrySet()) {
			if (entry.getKey() == null || Arrays.binarySearch(keys, entry.getKey()) < 0)
				continue;

			// This check also fires when two different aliases are both given, since result is
			// already set by the first one.
			if (result != null)
				throw new IllegalArgumentException(Arrays.toString(keys) + ": 引数は一度のみ指定できます");
			List<List<String>> lists = entry.getValue();
			if (lists.size() != 1)
				throw new IllegalArgumentException(Arrays.toString(keys) + ": 引数は一度のみ指定できます");
			List<String> list = lists.get(0);
			if (list.size() != 1)
				throw new IllegalArgumentException(Arrays.toString(keys) + ": 引数は1つのみである必要があります");
			result = list.get(0);
		}
		return result;
	}

	public static boolean getAndRemoveBool(Map<String, List<List<String>>> args, String[] keys) {
		boolean result = getBool(args, keys);
		for (String key : keys)
			args.remove(key);
		return result;
	}

	public static boolean getBool(Map<String, List<List<String>>> args, String[] keys) {
		Arrays.sort(keys);
		boolean result = false;
		for (Map.Entry<String, List<List<String>>> entry : args.entrySet()) {
			if (entry.getKey() == null || Arrays.binarySearch(keys, entry.getKey()) < 0)
				continue;

			if (result)
				throw new IllegalArgumentException(Arrays.toString(keys) + ": 引数は一度のみ指定できます");
			List<List<String>> lists = entry.getValue();
			if (lists.size() != 1)
				throw new IllegalArgumentException(Arrays.toString(keys) + ": 引数は一度のみ指定できます");
			List<String> list = lists.get(0);
			// A flag must appear exactly once with no values; "-v x" throws instead of reading as
			// false.
			if (!list.isEmpty())
				throw new IllegalArgumentException(Arrays.toString(keys) + ": 引数が多すぎます");
			result = true;
		}
		return result;
	}
}
