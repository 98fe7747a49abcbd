package com.weltemex.ezpatch.legacy.main;

import com.weltemex.ezpatch.legacy.lib.BlockTypes;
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
import java.util.ArrayList;

/**
 * The first two versions of the old engine: the lines of a file become stacked impulse command
 * blocks, run from the first line to the last, under one summon command. No patch, dependency or
 * message handling; that is {@link Main}'s.
 */
public class Sub {

	/**
	 * CCv1: every line in one stack.
	 */
	public static void CCv1(File src, File dest) {
		CCv2(src, dest, (short) -1);
	}

	/**
	 * CCv2: every cpRate - 1 blocks are folded into a nested summon, as {@link Main} does; -1 never
	 * folds. dest may be null, and then the command is printed.
	 */
	public static void CCv2(File src, File dest, short cpRate) {

		if(!src.exists() | src.isDirectory()){
			System.err.println("入力ファイルが存在しません");
			return;
		}

		if(dest != null && dest.exists()){
			System.err.println("出力先には既にファイルが存在します");
			return;
		}

		ArrayList<String> arrayCommand = new ArrayList<>();
		String defaultEncoding;

		try {
			defaultEncoding = StrUtil.detectCharSet(src);

			if(defaultEncoding == null){
				defaultEncoding = System.getProperty("file.encoding");
				System.out.println("ファイルエンコードの判定に失敗しました\n" +
									"デフォルトエンコード " + defaultEncoding + " を使用して読み込みを行います");
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(src), defaultEncoding));
			String inputStr;

			// Blank lines and lines starting with '#' or '!' are not commands.
			while((inputStr = br.readLine()) != null)
				if(!(inputStr.isEmpty() | inputStr.startsWith("#") | inputStr.startsWith("!")))arrayCommand.add(inputStr);
			br.close();

		} catch (IOException e) {
			System.err.println("ファイルアクセス時に不明なエラーが発生しました\n");
			StrUtil.stackTrace(e);
			return;
		}

		// The folds are counted first: the top block clears every block below it, one per command
		// and one per fold, once the commands have run.
		int cmdWriteCount = 1;
		int blocks = arrayCommand.size();
		for(int i = 0; i < arrayCommand.size(); i++){
			if(++cmdWriteCount == cpRate -1){
				blocks++;
				cmdWriteCount = 0;
			}
		}

		cmdWriteCount = 1;
		String p = StrUtil.cmdgen(null, "fill ~ ~ ~ ~ ~-" + blocks + " ~ air", BlockTypes.IMPALSE, 0, true);

		// The last line is wrapped first, so the first line ends up outermost, at the bottom, and
		// runs first.
		for(int i = arrayCommand.size()-1; i >= 0; i--){

			cmdWriteCount++;
			p = StrUtil.cmdgen(p, arrayCommand.get(i), BlockTypes.IMPALSE, 0, true);

			if(cmdWriteCount == cpRate -1){
				p = StrUtil.cmdgen(null, StrUtil.CMD_CHIP[0][0] + p + StrUtil.CMD_CHIP[0][1], BlockTypes.IMPALSE, 0, true);
				cmdWriteCount = 0;
			}

		}

		p = StrUtil.CMD_CHIP[0][0] + p + StrUtil.CMD_CHIP[0][1];

		if(p.length() > 32500){
			System.err.println("コマンドが長すぎます。\n圧縮率を変更するかコマンドを削減してください。");
			return;
		}

		if(dest != null){

			try {
				PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dest),defaultEncoding)));
				pw.write(p + "\n");
				pw.close();
				// PrintWriter keeps write errors to itself: checkError reports them.
				if(pw.checkError()) throw new IOException(dest.toString());
			} catch (IOException e) {
				System.err.println("書き込みに失敗しました:不明なエラーが発生しました");
				StrUtil.stackTrace(e);
				return;
			}

		}
		else System.out.println(p);

		System.out.println("処理は正常に終了しました。");

	}

}
