/*
 * Turns parsed command-line options into one Arguments instance: load walks a map from each option
 * name to its occurrences, where each occurrence is the list of values given after it. Source
 * path, destination path, a replace flag and a clipboard mode each accept several spellings, and
 * each may be set only once. Any unknown option, repeat or wrong value count throws
 * IllegalArgumentException. The source file is read at once through loadFile, so read errors come
 * out of load as UncheckedIOException.
 */
package com.weltemex.ezpatch.engines.v1;

import com.weltemex.ezpatch.common.Clipboards;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Arguments {
	List<String> commands;
	Path dest;
	boolean replace;
	Clipboards.ClipOption clip;
	
	private Arguments() {
		
	}
	
	boolean isEmpty() {
		// replace is not checked here, so a result holding only the replace flag still counts as
		// empty.
		if (commands == null && dest == null && clip == null) {
			return true;
		} else {
			return false;
		}
	}
	
	public static Arguments load(Map<String, List<List<String>>> args) {
		var result = new Arguments();

		for (var entry : args.entrySet()) {
			var list = entry.getValue();
			var option = entry.getKey();
			if (option == null) {
				throw new IllegalArgumentException("不明な引数: " + list);
			}
			switch (option) {
			case "i", "-src":
				// Checking the field catches two spellings of one option, such as {"i":
				// [["a.txt"]], "-src": [["b.txt"]]}, which the map keeps as separate keys; the
				// list.size() check below catches one spelling given twice.
				if (result.commands != null) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				if (list.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				var values = list.get(0);
				if (values.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
				}
				String fileName = values.get(0);
				try {
					Path path = Paths.get(fileName);
					result.commands = loadFile(path);
				} catch (InvalidPathException e) {
					throw new IllegalArgumentException(String.format("ファイル名に誤りがあります: %s", fileName),
							e);
				} catch (IOException e) {
					throw new UncheckedIOException("ファイルの読み取り中にエラーが発生しました", e);
				}
				break;
			case "o", "-dest":
				if (result.dest != null) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				if (list.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				values = list.get(0);
				if (values.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
				}
				fileName = values.get(0);
				try {
					Path path = Paths.get(fileName);
					result.dest = path;
				} catch (InvalidPathException e) {
					throw new IllegalArgumentException(String.format("ファイル名に誤りがあります: %s", fileName),
							e);
				}
				break;
			case "-replace", "r":
				if (result.replace) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				if (list.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				values = list.get(0);
				// This option is a flag, so its single occurrence must carry no values.
				if (values.size() != 0) {
					throw new IllegalArgumentException(String.format("%s: このオプションに引数は指定できません", option));
				}
				result.replace = true;
				break;
			case "-clip", "-clipboard", "c":
				if (result.clip != null) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				if (list.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				values = list.get(0);
				if (values.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
				}
				String s = values.get(0);
				try {
					// The name is upper-cased before lookup, so the constant name may be typed in
					// any case; an unknown name is rethrown with the list of valid names.
					result.clip = Clipboards.ClipOption.valueOf(s.toUpperCase());
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(
							String.format("%s: 無効なオプションです。%s のいずれかである必要があります。", s, Arrays.toString(Clipboards.ClipOption.values())));
				}
				break;
			default:
				throw new IllegalArgumentException(String.format("不明な引数: %s", option));
			}
		}
		return result;
	}
	
	private static List<String> loadFile(Path path) throws IOException {
		try (Stream<String> lines = Files.lines(path)) {
			return lines
					.filter(s -> !s.isEmpty())
					.filter(s -> s.charAt(0) != '@')
					.filter(s -> s.charAt(0) != '#')
					.collect(Collectors.toList());
		}
	}
}
