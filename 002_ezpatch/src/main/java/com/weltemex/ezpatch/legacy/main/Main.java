/*
 * Turns a text file of game commands into one nested command string and writes it to a file or
 * prints it. The flow runs in order: parse arguments into the static fields, read the input file,
 * collect the "!success"/"!failure" directives, and build the string. Each piece is added through
 * StrUtil.cmdgen, with a per-dependency setblock stage, the input lines in reverse, a summon
 * FallingSand wrapper and a chain of testforblock checks. Length checks against 32500 characters
 * come after each build stage. With "!unpatch", each dependency's replaceWith block is placed
 * instead of the patch block.
 */
package com.weltemex.ezpatch.legacy.main;

import com.weltemex.ezpatch.legacy.lib.BlockTypes;
import com.weltemex.ezpatch.legacy.lib.PatchDependency;
import com.weltemex.ezpatch.legacy.lib.PatchInfo;
import com.weltemex.ezpatch.legacy.lib.StrUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main {

	/**
	 * Filled only from -u values. Every later stage uses its size for loop counts and for the
	 * relative y offsets in the fill, blockdata and summon commands.
	 */
	private static ArrayList<PatchDependency> dependencies = new ArrayList<>();
	/**
	 * Built from the first argument left after any "!unpatch". Normal mode places it at each
	 * dependency with getIsOverWrite set.
	 */
	public static PatchInfo patch;
	/**
	 * Set only when the first argument is "!unpatch" (case-insensitive). It selects whether the
	 * setblock stage uses each dependency's replaceWith block or the patch block.
	 */
	public static boolean isUnpatch = false;

	public static void main(String[] args) {

		// With no arguments at all the help text is printed. With exactly one argument only the
		// error line is printed.
		if(args.length == 0){
			System.err.println("引数が不足しています。");
			tutorial();
			return;
		}

		if(args.length < 2){
			System.err.println("引数が不足しています。");
			return;
		}

		// "!unpatch" takes up one slot, so that mode needs at least three arguments to still have
		// a patch spec plus one flag.
		if(args.length < 3 & args[0].equalsIgnoreCase("!unpatch")){
			System.err.println("引数が不足しています。");
			return;
		}

		String inputName = null;
		short cpRate = 8;
		String outputName = null;
		short argType = -1;
		String successMsg = null;
		String failureMsg = null;

		/*
		 * readStatus
		 * -1 => ReadType取得
		 * 1 => inputName, 2 => outputName, 3 => compressRate, 4 => Depend
		 */

		ArrayList<String> arguments = new ArrayList<>(Arrays.asList(args));

		if(arguments.get(0).equalsIgnoreCase("!unpatch")){
			isUnpatch = true;
			arguments.remove(0);
		}

		try {
			// Any exception from PatchInfo ends the run after StrUtil.stackTrace prints it.
			patch = new PatchInfo(arguments.get(0));
		} catch (Exception e) {
			StrUtil.stackTrace(e);
			return;
		}

		arguments.remove(0);

		while(!arguments.isEmpty()){

			String arg = arguments.get(0);

			/*
			 * 引数判定
			 */
			if(argType == -1){
				// Flags are matched case-insensitively, and each must be followed by one value.
				// Repeating -i, -o or -c keeps the last value, while each -u adds more
				// dependencies.
				if(arg.equalsIgnoreCase("-i"))argType = 1;
				else if(arg.equalsIgnoreCase("-o"))argType = 2;
				else if(arg.equalsIgnoreCase("-c"))argType = 3;
				else if(arg.equalsIgnoreCase("-u"))argType = 4;
				else {
					System.err.println("不明な引数: " + arg);
					return;
				}
			}
			else {

				if(argType == 1) inputName = arg;
				else if(argType == 2) outputName = arg;
				else if(argType == 3){

					int readCp = 0;

					try {
						// The parsed long is cast to short, so only its low 16 bits remain; for
						// example 65541 becomes 5. Text outside the long range lands in the
						// NumberFormatException branch.
						readCp = (short)Long.parseLong(arg);
					} catch (java.lang.NumberFormatException e) {
						System.err.println("引数 " + arg + " は引数として適切な数値ではありません");
						return;
					}

					// Only -1 and values of 5 or more pass. For example 4, 0 and -2 are rejected.
					// With -1, cpRate - 1 is -2, which the counter never reaches, so no wrapping
					// ever happens.
					if(-1 < readCp & readCp < 5 | readCp < -1){
						// 範囲外の値
						System.err.println("引数 " + arg + " は適切な数値の範囲に収まっていません");
						return;
					}
					else cpRate = (short)readCp;
				}
				else if(argType == 4){
					try {
						// The -u value is split at ';' by StrUtil.splitIgnoreNBT, and each piece
						// becomes one PatchDependency. A piece that fails to parse aborts the
						// whole run.
						String[] inputArgs = StrUtil.splitIgnoreNBT(arg, ';');
						for(String s: inputArgs)dependencies.add(new PatchDependency(s));
					} catch (Exception e) {
						StrUtil.stackTrace(e);
						return;
					}
				}
				else {
					System.err.println("プログラムの実行中に不明なエラーが発生しました。");
					return;
				}argType = -1;
			}

			arguments.remove(0);

		}

		/*
		 * 引数チェック
		 */
		if(inputName == null){
			System.err.println("入力ファイルを指定してください");
			return;
		}

		// A value still non-negative here means the last flag had no value after it.
		if(argType != -1){
			System.err.println("引数が途中で終了しています");
			return;
		}

		File in = new File(inputName);

		if(!in.exists() | in.isDirectory()){
			System.err.println("入力ファイルが存在しません");
			return;
		}
		File out = null;

		if(outputName != null){
			out = new File(outputName);
			// An existing output file is never overwritten; the run stops instead.
			if(out.exists()){
				System.err.println("出力先には既にファイルが存在します");
				return;
			}

		}

		ArrayList<String> arrayCommand = new ArrayList<>();

		/*
		 * ファイル読み込み
		 */
		String defaultEncoding = null;
		BufferedReader br;

		try {
			// When detection gives null, the platform file.encoding is used. The same encoding is
			// later used to write the output file.
			defaultEncoding = StrUtil.detectCharSet(in);

			if(defaultEncoding == null){
				defaultEncoding = System.getProperty("file.encoding");
				System.out.println("ファイルエンコードの判定に失敗しました\n" +
									"デフォルトエンコード " + defaultEncoding + " を使用して読み込みを行います");
			}

			br = new BufferedReader(new InputStreamReader(new FileInputStream(in), defaultEncoding));
			String inputStr;

			while((inputStr = br.readLine()) != null)arrayCommand.add(inputStr);
			br.close();

		} catch (IOException e) {
			System.err.println("ファイルアクセス時に不明なエラーが発生しました\n");
			StrUtil.stackTrace(e);
			return;
		}

		String p;

        // Only lines starting with "!" are directives. The split stops at the first ':', so a
        // message may itself contain colons. A repeated success or failure directive aborts, while
        // an unknown directive name is only reported and skipped.
        for(String s: arrayCommand){
			if(!s.startsWith("!"))continue;
			String[] s2 = s.split(":",2);

			if(s2.length == 1){
				System.err.println("不明な文字列: " + s);
				return;
			}

			if(s2[0].equalsIgnoreCase("!success")){
				if(successMsg != null){
					System.err.println("オプション SuccessMsg は既に指定されています");
					return;
				}
				successMsg = s2[1];
			}
			else if(s2[0].equalsIgnoreCase("!failure")){
				if(failureMsg != null){
					System.err.println("オプション FailureMsg は既に指定されています");
					return;
				}
				failureMsg = s2[1];
			}
			else System.err.println("不明な文字列: " + s2[0]);
		}

		/*
		 * 処理開始
		 */
		int cmdWriteCount = 1;
		// The counter starts at 1 because this fill command is already the first entry.
		p = StrUtil.cmdgen(null, "fill ~ ~ ~ ~ ~-2 ~ air", BlockTypes.IMPALSE,0, true);

		if(successMsg != null){
			cmdWriteCount++;
			// This second entry is added only when a success message exists, and it raises the
			// count to 2.
			p = StrUtil.cmdgen(p, "blockdata ~ ~-2 ~ {auto:1}" ,BlockTypes.IMPALSE,0, true);
		}

		/*
		 *  パッチ解除
		 */
		if(isUnpatch){

			for(int i = 0; i < dependencies.size(); i++){

				/*
				 * コマンド溢れ防止
				 */
				cmdWriteCount++;

				if(dependencies.get(i).getReplaceWith().getNBT() != null){
					// A damage of -1 is written as data value 0 when NBT follows, so the NBT keeps
					// its place after "replace". Without NBT the data value is left out entirely.
					if(dependencies.get(i).getReplaceWith().getDamage() == -1)p = StrUtil.cmdgen(p, "setblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getReplaceWith().getId() + " 0 replace " + dependencies.get(i).getReplaceWith().getNBT(), BlockTypes.IMPALSE, 0, true);
					else p = StrUtil.cmdgen(p,"setblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getReplaceWith().getId() + " " + dependencies.get(i).getReplaceWith().getDamage() + " replace " + dependencies.get(i).getReplaceWith().getNBT(), BlockTypes.IMPALSE, 0, true);
				}
				else{
					if(dependencies.get(i).getReplaceWith().getDamage() == -1)p = StrUtil.cmdgen(p, "setblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getReplaceWith().getId(), BlockTypes.IMPALSE, 0, true);
					else p = StrUtil.cmdgen(p, "setblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getReplaceWith().getId() + " " + dependencies.get(i).getReplaceWith().getDamage(), BlockTypes.IMPALSE, 0, true);
				}

				// With the default cpRate of 8, the string is wrapped in the CMD_CHIP pieces each
				// time the counter reaches 7, and the counter then restarts from 0.
				if(cmdWriteCount == cpRate -1){
					p = StrUtil.cmdgen(null, StrUtil.CMD_CHIP[0][0] + p + StrUtil.CMD_CHIP[0][1], BlockTypes.IMPALSE, 0, true);
					cmdWriteCount = 0;
				}

			}

		}

		/*
		 * 通常のパッチ
		 */
		else {

			for(int i = 0; i < dependencies.size(); i++){

				// Dependencies without the overwrite flag add no setblock and do not advance the
				// counter in this mode.
				if(dependencies.get(i).getIsOverWrite()){

					/*
					 * コマンド溢れ防止
					 */
					cmdWriteCount++;

					if(patch.getNBT() != null){
						if(patch.getDamage() == -1)p = StrUtil.cmdgen(p, "setblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + patch.getId() + " 0 replace " + patch.getNBT(), BlockTypes.IMPALSE, 0, true);
						else p = StrUtil.cmdgen(p,"setblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + patch.getId() + " " + patch.getDamage() + " replace " + patch.getNBT(), BlockTypes.IMPALSE, 0, true);
					}
					else{
						if(patch.getDamage() == -1)p = StrUtil.cmdgen(p, "setblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + patch.getId(), BlockTypes.IMPALSE, 0, true);
						else p = StrUtil.cmdgen(p, "setblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + patch.getId() + " " + patch.getDamage(), BlockTypes.IMPALSE, 0, true);
					}

					if(cmdWriteCount == cpRate -1){
						p = StrUtil.cmdgen(null, StrUtil.CMD_CHIP[0][0] + p + StrUtil.CMD_CHIP[0][1], BlockTypes.IMPALSE, 0, true);
						cmdWriteCount = 0;
					}

				}

			}

		}

		// This check aborts outright. The later check inside the input loop only prints a warning.
		if(p.length() > 32500){
			System.err.println("上書き列の数が多すぎます。\nいや、何やったらこうなるんや。");
			return;
		}

		/*
		 * インプットファイル
		 */
		for(int i = arrayCommand.size()-1; i >= 0; i--){

			String s = arrayCommand.get(i);

			// Lines starting with "!" or "#" and empty lines are skipped. Only the remaining lines
			// count toward the wrap threshold.
			if(!(s.startsWith("!") |s.startsWith("#") |s.startsWith("#")) & !s.equals("")){

				cmdWriteCount++;
				p = StrUtil.cmdgen(p, s, BlockTypes.IMPALSE, 0, true);

				if(cmdWriteCount == cpRate -1){
					p = StrUtil.cmdgen(null, StrUtil.CMD_CHIP[0][0] + p + StrUtil.CMD_CHIP[0][1], BlockTypes.IMPALSE, 0, true);
					cmdWriteCount = 0;
				}

				if(p.length() > 32500)System.err.println("コマンドが長すぎます。\n圧縮率を変更するかコマンドを削減してください。");

			}

		}

		p = StrUtil.cmdgen(p, "setblock ~ ~-2 ~ command_block 0 replace {Command:tellraw @a " + successMsg + "}",BlockTypes.IMPALSE,0, true);
		p = StrUtil.cmdgen(p, "setblock ~ ~1 ~ air", BlockTypes.CHAIN, 0, true);
		// The summon's y offset grows with the dependency count. For example, 2 dependencies give
		// "~-3".
		p = "summon FallingSand ~ ~-" + (dependencies.size() + 1) + " ~ {" + p + "}";

		/*
		 * チェイン
		 */
		int failureCInt = failureMsg == null ? 0 : 1;

		// With 2 dependencies and no failure message, these produce "blockdata ~ ~-5", "fill ~ ~1
		// ~ ~ ~-6" and "fill ~ ~2 ~ ~ ~-4".
		String p2 = StrUtil.cmdgen(null,"blockdata ~ ~-" + (dependencies.size() + 3 + failureCInt) + " ~ {auto:1}" ,BlockTypes.IMPALSE,1, true);
		p2 = StrUtil.cmdgen(p2, "fill ~ ~1 ~ ~ ~-" + (dependencies.size() + 4 + failureCInt) + " ~ air", BlockTypes.CHAIN,1, true);
		if(failureMsg != null)p2 = StrUtil.cmdgen(p2, "tellraw @a " + failureMsg, BlockTypes.CHAIN, 1, true);
		p2 = StrUtil.cmdgen(p2, "fill ~ ~" + (2+failureCInt) + " ~ ~ ~-" + (dependencies.size()+ 2) + " ~ air", BlockTypes.CHAIN, 9, true);

		/*
		 * 置換則コンパイル
		 */

		if(dependencies.size() == 0)p2 = StrUtil.cmdgen(p2, p, BlockTypes.IMPALSE, 1, false);
		else p2 = StrUtil.cmdgen(p2, p, BlockTypes.CHAIN, 9, true);

		for(int i = 0; i < dependencies.size() ; i++){

			// The last dependency's testforblock gets IMPALSE with 1 and false, while every
			// earlier one gets CHAIN with 9 and true. The filter's damage and NBT follow the same
			// -1 rule as setblock.
			if(i + 1 == dependencies.size()){

				if(dependencies.get(i).getFilter().getNBT() != null){
					if(dependencies.get(i).getFilter().getDamage() == -1)p2 = StrUtil.cmdgen(p2, "testforblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getFilter().getId() + " 0 " + dependencies.get(i).getFilter().getNBT(), BlockTypes.IMPALSE, 1, false);
					else p2 = StrUtil.cmdgen(p2, "testforblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getFilter().getId() + " " + dependencies.get(i).getFilter().getDamage() + " " + dependencies.get(i).getFilter().getNBT(), BlockTypes.IMPALSE, 1, false);
				}
				else{
					if(dependencies.get(i).getFilter().getDamage() == -1)p2 = StrUtil.cmdgen(p2, "testforblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getFilter().getId(), BlockTypes.IMPALSE, 1, false);
					else p2 = StrUtil.cmdgen(p2, "testforblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getFilter().getId() + " " + dependencies.get(i).getFilter().getDamage(), BlockTypes.IMPALSE, 1, false);
				}

			}
			else{

				if(dependencies.get(i).getFilter().getNBT() != null){
					if(dependencies.get(i).getFilter().getDamage() == -1)p2 = StrUtil.cmdgen(p2, "testforblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getFilter().getId() + " 0 " + dependencies.get(i).getFilter().getNBT(), BlockTypes.CHAIN, 9, true);
					else p2 = StrUtil.cmdgen(p2, "testforblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getFilter().getId() + " " + dependencies.get(i).getFilter().getDamage() + " " + dependencies.get(i).getFilter().getNBT(), BlockTypes.CHAIN, 9, true);
				}
				else{
					if(dependencies.get(i).getFilter().getDamage() == -1)p2 = StrUtil.cmdgen(p2, "testforblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getFilter().getId(), BlockTypes.CHAIN, 9, true);
					else p2 = StrUtil.cmdgen(p2, "testforblock " + dependencies.get(i).getPosX() + " " + dependencies.get(i).getPosY() + " " + dependencies.get(i).getPosZ() + " " + dependencies.get(i).getFilter().getId() + " " + dependencies.get(i).getFilter().getDamage(), BlockTypes.CHAIN, 9, true);
				}

			}

		}

		// The built chain is kept in p, so the output falls back to it if the wrapped version
		// below grows too long.
		p = p2;

		if(p.length() > 32500){
			System.err.println("コマンドが長すぎます。\n圧縮率を変更するかコマンドを削減してください。");
			return;
		}

		/*
		 * 消去列
		 */
		p2 = StrUtil.cmdgen(null, StrUtil.CMD_CHIP[0][0] + p2 + StrUtil.CMD_CHIP[0][1], BlockTypes.IMPALSE, 0, true);

		// This compares deps + 6 with cpRate + 3. With cpRate 8, 6 dependencies give 12 > 11, so
		// the fill height is 6 + failureCInt + 6. With 5 dependencies, 11 is not greater, so the
		// height is cpRate + 4, which is 12.
		if(dependencies.size() + 6 > cpRate + 3)p2 = StrUtil.cmdgen(p2, "fill ~ ~ ~ ~ ~" + (dependencies.size() + failureCInt + 6) + " ~ air", BlockTypes.IMPALSE, 0, true);
		else p2 = StrUtil.cmdgen(p2, "fill ~ ~ ~ ~ ~" + (cpRate+4) + " ~ air", BlockTypes.IMPALSE, 0, true);

		p2 =  StrUtil.CMD_CHIP[0][0] + p2 + StrUtil.CMD_CHIP[0][1];
		// Past the limit, only a warning is printed, and p keeps the version without the clearing
		// fill.
		if(p2.length() > 32500)System.out.println("[WARN] 文字数オーバーになるため自動空間確保を省略します");
		else p = p2;

		if(outputName != null){

			PrintWriter pw;

			try {
				pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out),defaultEncoding)));
				pw.write(p + "\n");
				pw.close();
				// PrintWriter keeps write errors to itself: checkError reports them.
				if(pw.checkError()) throw new IOException(out.toString());
			} catch (IOException e) {
				System.err.println("書き込みに失敗しました:不明なエラーが発生しました");
				StrUtil.stackTrace(e);
				return;
			}

		}
		else System.out.println(p);

		System.out.println("処理は正常に終了しました。");

	}

	/**
	 * The resource URI string is split at '!' into the archive URI and the entry path inside it.
	 * The archive is opened as a zip FileSystem, and help.txt is read as UTF-8. The text is then
	 * used as a String.format pattern with file.encoding as its argument, so a literal percent
	 * sign in it must be written as "%%".
	 */
	private static void tutorial(){

		try {

			Map<String, String> env = new HashMap<>();
			String[] array = Main.class.getResource("help.txt").toURI().toString().split("!");
			FileSystem fs = FileSystems.newFileSystem(URI.create(array[0]), env);
			List<String> lines = Files.readAllLines(fs.getPath(array[1]),Charset.forName("utf8"));
			StringBuilder sb = new StringBuilder();

			lines.forEach(s -> sb.append(s).append('\n'));

			System.out.print(String.format(sb.toString(), System.getProperty("file.encoding")));

		} catch (IOException | URISyntaxException e) {

			System.err.println("なんか知らんけどヘルプメッセージが取得できませんでした。\n" + "原因は聞かないでください。聞かれても全くわかりません。");
			e.printStackTrace();

		}

	}

}
