/*
 * Parses an option map, keyed by option name with one inner list of values per occurrence, into
 * the input file, output file and rate used by the v2l compressor.
 */
package com.weltemex.ezpatch.engines.v2l;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Arguments {

	/**
	 * 入力
	 */
	File src;

	/**
	 * 出力
	 */
	File dest;

	/**
	 * 圧縮率
	 */
	int cprate;

	/**
	 * Instances come only from load, so unset fields keep their defaults: null files and rate 0.
	 */
	private Arguments() {
	}
	
	boolean isEmpty() {
		// True when no file was set and the rate is 0, as after an empty map; the v2l compressor
		// then prints its usage text instead of running.
		if (src == null && dest == null && cprate == 0) return true;
		return false;
	}

	public static Arguments load(Map<String, List<List<String>>> args) {
		Arguments result = new Arguments();

		for (Map.Entry<String, List<List<String>>> entry : args.entrySet()) {
			List<List<String>> list = entry.getValue();
			String option = entry.getKey();
			// A null key is rejected, quoting its values in the message.
			if (option == null)
				throw new IllegalArgumentException("不明な引数: " + list);
			switch (option) {
				case "c": // 圧縮率
					if (result.cprate != 0)
						throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
					// Each option must occur once with exactly one value: {"c": [["10"]]} sets
					// cprate to 10, while [["10"],["20"]] fails here and [["10","20"]] fails on
					// the next check.
					if (list.size() != 1)
						throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
					List<String> values = list.get(0);
					if (values.size() != 1)
						throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
					try {
						result.cprate = Integer.parseInt(values.get(0));
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException(String.format("数値が必要です: %s", values.get(0)), e);
					}
					break;
				case "i": // 入力ファイル
					if (result.src != null)
						throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
					if (list.size() != 1)
						throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
					values = list.get(0);
					if (values.size() != 1)
						throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
					// The path is stored as given; its existence is not checked here.
					result.src = new File(values.get(0));
					break;
				case "o": // 出力ファイル
					if (result.dest != null)
						throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
					if (list.size() != 1)
						throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
					values = list.get(0);
					if (values.size() != 1)
						throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
					result.dest = new File(values.get(0));
					break;
				default:
					// Any key other than c, i or o fails the whole load.
					throw new IllegalArgumentException(String.format("不明な引数: %s", option));
			}
		}

		return result;
	}
}
