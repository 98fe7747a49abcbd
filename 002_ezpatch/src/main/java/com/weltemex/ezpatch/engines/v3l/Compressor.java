/*
 * Flattens a map from option name to value groups into one legacy argument array and runs the
 * legacy main with it.
 */
package com.weltemex.ezpatch.engines.v3l;

import com.weltemex.ezpatch.legacy.main.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
  * 引数を旧形式のコマンドライン引数に並べ直し、旧実装に渡します。
  */
public class Compressor {
	
	public static void compress(Map<String, List<List<String>>> args) {
		List<String> args_legacy = new ArrayList<>();
		// Values given without an option (the patch spec) go first, with no flag.
		if (args.containsKey(null)) for (List<String> list: args.remove(null)) args_legacy.addAll(list);
		for (Map.Entry<String, List<List<String>>> entry: args.entrySet()) {
			for (List<String> list: entry.getValue()) {
				// Each group gets its own flag, so {o: [[a], [b, c]]} becomes -o a -o b c.
				args_legacy.add("-" + entry.getKey());
				args_legacy.addAll(list);
			}
		}
		Main.main(args_legacy.toArray(new String[args_legacy.size()]));
	}
	
}
