/*
 * Runs one randomly chosen joke before deciding whether the program goes on, using the terminal
 * and joke id that it stores in fields for Index to read. invoke0 builds the terminal, picks the
 * joke, may wrap stdout and stderr with a formatter, and fills in arguments when none are given.
 * It then runs Index.afContent for MakeAwait jokes. Only the Purchase joke reaches the final part,
 * which reads a bundled resource and sends it to stdout or a file and, optionally, the clipboard.
 */
package com.weltemex.ezpatch.af.af2021;

import com.weltemex.ezpatch.af.JokePackage;
import com.weltemex.ezpatch.af.af2021.preload.jokes.cursedwriter.Confuser;
import com.weltemex.ezpatch.af.af2021.preload.jokes.cursedwriter.CursedPrintStream;
import com.weltemex.ezpatch.af.af2021.preload.jokes.guide.Guide;
import com.weltemex.ezpatch.af.af2021.preload.jokes.handb.HitAndBlow;
import com.weltemex.ezpatch.common.Args;
import com.weltemex.ezpatch.common.Clipboards;
import com.weltemex.ezpatch.common.FileUtil;
import com.weltemex.ezpatchplus.app.Core;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

/**
 * ジョーク用パッケージ。ランダムに選んだジョークを実行してから処理を続ける。
 */
public class Base implements JokePackage {

	/**
	 * Stays null when building the terminal fails; Index hands it to the games.
	 */
	Terminal terminal;
	
	/**
	 * Stays Unset until invoke0 picks a joke; Index.afContent switches on it.
	 */
	Joke.JokeID joke = Joke.JokeID.Unset;
	
	@Override
	public void invoke(Map<String, List<List<String>>> args) {
		// -1 means the JVM is not exited, so the caller keeps control; any other code ends the
		// process with System.exit.
		int retval = invoke0(args);
		if(retval != -1)
			System.exit(retval);
	}

	/**
	 * {@link Base#invoke(Map)}の中身だよ
	 *
	 * @param args 引数
	 * @return 終了コード(-1はSystem.exit呼び出しを行わない)
	 */
	@SuppressWarnings("deprecation")
	private int invoke0(Map<String, List<List<String>>> args){
		// If no terminal can be built, the joke is marked None here, and the else branch below
		// turns that into GUI.
		// -key belongs to the guide joke, not to the engine.
		String key = Args.getAndRemove(args, new String[]{"key"});
		// This runs before the terminal is built and the joke is chosen, so the key check happens
		// for every joke.
		if(key != null)
			Guide.check(key);
		try{
			// With dumb(false), JLine will not fall back to a dumb terminal, so a console without
			// a real terminal lands in the catch.
			terminal = TerminalBuilder.builder().dumb(false).build();
			// HitAndBlow is given the terminal only when building it succeeded.
			HitAndBlow.setTerminal(terminal);
		}catch (Exception e){
			joke = Joke.JokeID.None;
		}
		if(joke == Joke.JokeID.Unset){
			Random random = new Random();
			// Uniform pick: each entry of Joke.jokes is equally likely.
			joke = Joke.jokes.get(random.nextInt(Joke.jokes.size()));
		}else{
			joke = Joke.JokeID.GUI;
		}
		if(joke.getType().isConOut()){
			Function<String, String> formatter = Confuser.get(joke);
			// Both streams share one formatter and are replaced for the rest of the process, so
			// later GUI, game and result output all pass through it.
			System.setOut(new CursedPrintStream(System.out, formatter));
			System.setErr(new CursedPrintStream(System.err, formatter));
		}
		if(args.isEmpty()){ //引数なしはGUIにする
			if(joke == Joke.JokeID.GUI){
				// A null result from the GUI counts as cancelled and ends the run with exit code
				// 1.
				String[] argsArray = Core.run();
				if(argsArray == null)
					return 1;
				args.putAll(Args.loadFrom(argsArray));
			}
			// put replaces any engine that came from the GUI, so a run without arguments always
			// uses v3-legacy.
			args.put("-engine", Arrays.asList(Arrays.asList("v3-legacy")));
		}
		if(joke.getType() == Joke.JokeType.MakeAwait)
			if(!Index.afContent(this)){
				System.err.println("圧縮中に不明なエラーが発生しました");
				return 1;
			}
		// A missing engine exits with 1, while an engine other than v3 or v3-legacy returns -1 and
		// leaves the run to the caller.
		String engine = Args.get(args, new String[]{"e", "-engine"});
		if(engine == null)
			return 1;
		if(!(engine.equals("v3") || engine.equals("v3-legacy")))
			return -1;
		//region コンテンツ
		if(joke != Joke.JokeID.Purchase) return -1;
		
		// Only the Purchase joke gets this far.
		String destText = Args.get(args, new String[]{"o", "-dest"});
		Path dest = destText == null ? null : Paths.get(destText);
		boolean replace = Args.getBool(args, new String[]{"r", "-replace"});
		String clipText = Args.get(args, new String[]{"c", "-clip", "-clipboard"});
		Clipboards.ClipOption clip;
		try{
			// Matching ignores case, so "result" maps to RESULT.
			clip = clipText == null ? null : Clipboards.ClipOption.valueOf(clipText.toUpperCase());
		}catch (IllegalArgumentException ex){
			throw new IllegalArgumentException(String.format("%s: 無効なオプションです。%s のいずれかである必要があります。", clipText, Arrays.toString(Clipboards.ClipOption.values())));
		}
		// FILE copies the output file itself, so it needs a destination.
		if(dest == null && clip == Clipboards.ClipOption.FILE)
			throw new IllegalArgumentException("clipオプションのパラメーターが不正です");
		// An existing file is kept unless replace is set.
		if(dest != null)
			if(!replace)
				if(Files.exists(dest)){
					System.err.println("出力先には既にファイルが存在します");
					return 1;
				}
		String result = null;
		try{
			// The resource name is resolved relative to Base's package.
			URL url = Base.class.getResource("dummy");
			Path path = FileUtil.urlToPath(url);
			result = FileUtil.readAll(path, StandardCharsets.UTF_8);
		}catch(Exception ex){
			System.err.println("圧縮中に不明なエラーが発生しました");
			return 1;
		}
		if(dest == null)
			System.out.println(result);
		else
			try{
				// Writing a one-element collection adds a line separator after the text, and
				// default options truncate a file that replace allowed to stay.
				Files.write(dest, Collections.singleton(result), StandardCharsets.UTF_8);
			}catch(IOException ex){
				System.err.println("圧縮中に不明なエラーが発生しました");
				return 1;
			}
		if(clip != null){
			switch (clip){
				case RESULT:
					Clipboards.copy(result);
					break;
				case FILE:
					// dest cannot be null here, because the check above rejects FILE without a
					// destination.
					Clipboards.copy(new File[]{dest.toFile()});
					break;
				default:
					break;
			}
		}
		return 0;
		//endregion
	}

	public static void main(String[] args) {}

}
