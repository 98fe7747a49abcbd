/*
 * Converts command-line options, already grouped by option name, into one Arguments object and
 * rejects unknown names, repeated options and malformed values. load walks the map once and fills
 * one field per option, with a null key carrying the positional arguments: an optional !UNPATCH
 * marker followed by exactly one patch id. The -i/--src option hands its path to loadFile, which
 * fills commands and also sets the success and failure JSON fields from directive lines in that
 * file. Every option may appear only once, both under its own name and across its aliases.
 */
package com.weltemex.ezpatch.engines.v3;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.weltemex.ezpatch.common.Clipboards;
import com.weltemex.ezpatch.common.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Arguments {
	/**
	 * パッチID (noflag option)
	 */
	Block patch_id;
	
	/**
	 * パッチコマンド (-i,--src)
	 */
	List<String> commands;
	
	/**
	 * parseに成功したときに返すjsonのセグメント (ファイル内!success)
	 */
	JsonElement success;
	
	/**
	 * parseに失敗したときに返すjsonのセグメント (ファイル内!failure)
	 */
	JsonElement failure;
	
	/**
	 * コンパイル結果の保存先 (-o,--dest)
	 */
	Path dest;
	
	/**
	 * yamlファイルのpatchセクションをこのパッチで置き換えるか (-r,--replace)
	 */
	boolean replace;
	
	/**
	 * コンパイル時の圧縮設定を上書き (-f,--factor)
	 */
	int comp_factor;
	
	/**
	 * コンパイル時の依存関係設定を上書き (-d,--deps)
	 */
	Set<Compressor.Dependency> deps;
	
	/**
	 * 元に戻すパッチか (!unpatch noflag option)
	 */
	boolean unpatch;
	
	/**
	 * クリップボードから経路設定を読むか (-c,--clip)
	 */
	Clipboards.ClipOption clip;
	
	private Arguments() {}
	
	/**
	 * 引数が何も指定されていないかを返す。
	 * @return 指定された引数がなければtrue
	 */
	boolean isEmpty() {
		// comp_factor 0 counts as not given, so an explicit "-f 0" leaves the object empty here if
		// nothing else is set; success, failure and replace are not consulted.
		if (patch_id == null && commands == null && dest == null && comp_factor == 0 && deps == null && !unpatch && clip == null) return true;
		return false;
	}
	
	/**
	 * 引数のリストを機能ごとに変換し、明らかな間違いや不明な名前がある場合は例外を投げる。
	 * @param args オプション名ごとにまとめられた引数
	 * @return 新しくパースされた引数
	 * @throws IllegalArgumentException 用途不明の引数が含まれる
	 * @throws IllegalArgumentException パッチIDの数がおかしい
	 * @throws IllegalArgumentException 呼び出し時の引数数が明らかにおかしい
	 * @throws IllegalArgumentException 呼び出し時の引数が明らかにおかしい (intの変換にNFEが発生した、不明な依存関係、無効なoption)
	 * @throws IllegalArgumentException ファイル内で同じオプションが複数指定された
	 * @throws IllegalArgumentException ファイル内の引数が明らかにおかしい (!successと!failure以外の!タグが利用されている、!successと!failureに問題があるjson文字列を渡された)
	 * @throws UncheckedIOException ファイルの読み込みに失敗
	 */
	public static Arguments load(Map<String, List<List<String>>> args) {
		// Fields start null, false or 0, and the duplicate checks below rely on that to detect a
		// second alias of an option already processed.
		Arguments result = new Arguments();
		for (Map.Entry<String, List<List<String>>> entry : args.entrySet()) {
			List<List<String>> list = entry.getValue();
			String option = entry.getKey();
			if (option == null) {
				// Only the first value group of the positional entry is read, and the remove calls
				// below mutate the caller's list.
				List<String> args_noflag = list.get(0);
				
				// The marker is matched case-insensitively and consumed, so "!unpatch myblock"
				// sets unpatch and leaves "myblock" as the patch id.
				if(args_noflag.get(0).equalsIgnoreCase("!UNPATCH")) {
					args_noflag.remove(0);
					result.unpatch = true;
				}
				if(args_noflag.isEmpty()) {
					throw new IllegalArgumentException("パッチIDが必要です");
				}
				result.patch_id = Block.loadFrom(args_noflag.remove(0));

				// Anything left after the patch id, e.g. "a b", is rejected rather than ignored.
				if(!args_noflag.isEmpty()) {
					throw new IllegalArgumentException("引数が間違っています");
				}
				continue;
			}
			switch(option) {
			case "i": case "-src":
				// A non-null field means an alias such as "i" was already handled while this entry
				// is "-src"; list.size() below catches the same name repeated.
				if(result.commands != null) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				if(list.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				List<String> values = list.get(0);
				if(values.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
				}
				try {
					Path path = Paths.get(values.get(0));
					// The file's lines become commands, and it may also set success and failure.
					loadFile(path, result);
				} catch (InvalidPathException e) {
					throw new IllegalArgumentException(String.format("ファイル名に誤りがあります: %s", values.get(0)), e);
				} catch (IOException e) {
					throw new UncheckedIOException("ファイルの読み取り中にエラーが発生しました", e);
				}
				break;
			case "o": case "-dest":
				if(result.dest != null) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				if(list.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				values = list.get(0);
				if(values.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
				}
				try {
					// Only the path syntax is checked; the destination is not opened or created
					// here.
					result.dest = Paths.get(values.get(0));
				} catch (InvalidPathException e) {
					throw new IllegalArgumentException(String.format("ファイル名に誤りがあります: %s", values.get(0)), e);
				}
				break;
			case "r": case "-replace":
				if(result.replace) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				if(list.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				values = list.get(0);
				// This is a flag: its single group must hold no values, e.g. "-r x" fails.
				if(values.size() != 0) {
					throw new IllegalArgumentException(String.format("%s: このオプションに引数は指定できません", option));
				}
				result.replace = true;
				break;
			case "f": case "-factor": case "-comp-factor":
				if(result.comp_factor != 0) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				if(list.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				values = list.get(0);
				if(values.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
				}
				try {
					// Any int is accepted, including negatives; only a non-numeric value like
					// "abc" is rejected.
					result.comp_factor = Integer.parseInt(values.get(0));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException(String.format("数値が必要です: %s", values.get(0)), e);
				}
				break;
			case "d": case "-deps": case "-dependencies":
				if(result.deps != null) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				if(list.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				// Zero values yield an empty but non-null set, which still marks the option as
				// given.
				result.deps = new HashSet<>();
				for(String dependencyName : list.get(0)) {
					Compressor.Dependency dependency = Compressor.Dependency.loadFrom(dependencyName);
					// Listing the same dependency twice fails because HashSet.add returns false
					// for it.
					if(!result.deps.add(dependency)) throw new IllegalArgumentException("依存関係が重複しています");
				}
				break;
			case "c": case "-clip": case "-clipboard":
				if(result.clip != null) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				if(list.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
				}
				values = list.get(0);
				if(values.size() != 1) {
					throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
				}
				try {
					// Uppercasing makes the choice case-insensitive, so "auto" would match a
					// constant AUTO; valueOf's exception is replaced by one listing every valid
					// constant.
					result.clip = Clipboards.ClipOption.valueOf(values.get(0).toUpperCase());
				} catch(IllegalArgumentException e) {
					throw new IllegalArgumentException(String.format("%s: 無効なオプションです。%s のいずれかである必要があります。", values.get(0), Arrays.toString(Clipboards.ClipOption.values())));
				}
				break;
			default:
				throw new IllegalArgumentException(String.format("不明な引数: %s", option));
			}
		}
		return result;
	}
	
	/**
	 * Reads a patch source line by line: blank lines and lines starting with '#' or '@' are
	 * skipped, '!' lines are directives, and every other line is appended unchanged to commands.
	 */
	private static void loadFile(Path src, Arguments dst) throws IOException {
		dst.commands = new LinkedList<>();
		// The charset is detected from the file itself instead of using the platform default.
		Charset cs = FileUtil.detectCharset(src);
		try (BufferedReader in = Files.newBufferedReader(src, cs)) {
			int ln = 0;
			Gson gson = null;
			for(String line; (line = in.readLine()) != null;) {
				// ln counts every physical line, skipped ones included, so error messages match
				// the file's line numbers.
				ln++;
				if(line.isEmpty()) continue;
				else if(line.charAt(0) == '#') continue;
				else if(line.charAt(0) == '@') continue;
				else if(line.charAt(0) == '!') {
					// キーは大文字小文字を区別せず、引数は元の文字列のまま取り出す
					String lc = line.toLowerCase();
					int index = lc.indexOf(':');
					// Only the first colon splits key from argument, so "!Success:{\"a\":1}"
					// yields key "!success" and arg "{\"a\":1}", with the JSON's own colons kept.
					String key = index == -1 ? lc : lc.substring(0, index);
					String arg = index == -1 ? null : line.substring(index + 1);
					switch(key) {
					case "!success":
						if(dst.success != null) throw new IllegalArgumentException(String.format("このオプションを二度以上指定することはできません (行 %s)", ln));
						if(arg == null) throw new IllegalArgumentException(String.format("引数が必要です (行 %s)", ln));
						// Gson is created lazily, only when the file contains a directive needing
						// it.
						if(gson == null) gson = new Gson();
						try {
							dst.success = gson.fromJson(arg, JsonElement.class);
						} catch(JsonSyntaxException e) {
							throw new IllegalArgumentException(String.format("引数はjson文字列である必要があります (行 %s)", ln), e);
						}
						break;
					case "!failure":
						if(dst.failure != null) throw new IllegalArgumentException(String.format("このオプションを二度以上指定することはできません (行 %s)", ln));
						if(arg == null) throw new IllegalArgumentException(String.format("引数が必要です (行 %s)", ln));
						if(gson == null) gson = new Gson();
						try {
							dst.failure = gson.fromJson(arg, JsonElement.class);
						} catch(JsonSyntaxException e) {
							throw new IllegalArgumentException(String.format("引数はjson文字列である必要があります (行 %s)", ln), e);
						}
						break;
					// Any other '!' key, or a bare "!success" line without a colon, is reported
					// with its line number.
					default: throw new IllegalArgumentException(String.format("不明な文字列: %s (行 %s)", key, ln));
					}
					continue;
				}
				// Leading whitespace is kept, so " #x" is a command rather than a comment.
				dst.commands.add(line);
			}
		}
	}
}
