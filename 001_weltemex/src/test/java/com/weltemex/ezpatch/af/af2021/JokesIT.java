/*
 * Each test swaps static state for one joke: draw narrows Joke.jokes to a single entry, points
 * TerminalBuilder's override at the test terminal and calls Base's private invoke0 by reflection,
 * while base builds a Base with a fixed joke for Index.afContent. Interactive tests start a daemon
 * thread that waits for a prompt on the captured screen and then types keys. restore puts
 * Joke.jokes, System.out, System.err and the terminal override back after every test.
 */
package com.weltemex.ezpatch.af.af2021;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jline.terminal.TerminalBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.weltemex.TestConsole;
import com.weltemex.ezpatch.af.af2021.preload.jokes.calc.CalcGame;
import com.weltemex.ezpatch.af.af2021.preload.jokes.handb.HitAndBlow;
import com.weltemex.ezpatch.af.af2021.preload.jokes.update.Update;

/**
 * The 2021 package from its jar. The joke is drawn at random from Joke.jokes, so each test leaves
 * only its joke there, or sets Base.joke and runs what the draw leads to.
 */
class JokesIT {

	/**
	 * Copied when the instance is made, before a test replaces Joke.jokes, so restore can put the
	 * full list back.
	 */
	final List<Joke.JokeID> all = new ArrayList<>(Joke.jokes);
	final PrintStream out = System.out, err = System.err;

	@TempDir
	Path dir;

	@AfterEach
	void restore() {
		Joke.jokes = all;
		System.setOut(out);
		System.setErr(err);
		TerminalBuilder.setTerminalOverride(null);
	}

	/**
	 * Builds the argument shape invoke0 takes, with one mutable inner list per key: args("e",
	 * "v1") gives {e=[[v1]]}; the HashMap lets the code under test remove keys, which
	 * theKeyIsTakenOutAndAnswered checks.
	 */
	static Map<String, List<List<String>>> args(String... pairs) {
		Map<String, List<List<String>>> args = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) args.put(pairs[i], new ArrayList<>(List.of(List.of(pairs[i + 1]))));
		return args;
	}

	/** Base.invoke0, which Base.invoke ends with System.exit unless it returns -1. */
	static int draw(Joke.JokeID joke, TestConsole console, Map<String, List<List<String>>> args) throws Exception {
		// With one entry left, the random draw can only pick this joke.
		Joke.jokes = new ArrayList<>(List.of(joke));
		TerminalBuilder.setTerminalOverride(console.terminal);
		Method invoke0 = Base.class.getDeclaredMethod("invoke0", Map.class);
		invoke0.setAccessible(true);
		// A throw inside invoke0 arrives wrapped in InvocationTargetException.
		return (int) invoke0.invoke(new Base(), args);
	}

	static Base base(Joke.JokeID joke, TestConsole console) {
		Base base = new Base();
		base.joke = joke;
		base.terminal = console.terminal;
		// HitAndBlow takes its terminal through its own static setter, apart from Base.terminal.
		HitAndBlow.setTerminal(console.terminal);
		return base;
	}

	@Test
	void consoleJokesRewriteWhatTheEngineThenPrints() throws Exception {
		try (TestConsole console = new TestConsole(80, 25)) {
			// -1 is the value with which Base.invoke carries on instead of calling System.exit;
			// trevnI has by then replaced System.out, so "summon" comes out as "nommus".
			assertEquals(-1, draw(Joke.JokeID.trevnI, console, args("e", "v1")));
			System.out.print("summon");
			assertTrue(console.screen().endsWith("nommus"));
		}
	}

	@Test
	void purchasePrintsOrWritesTheDummyAndCopiesIt() throws Exception {
		String dummy = new String(Base.class.getResourceAsStream("dummy").readAllBytes(), StandardCharsets.UTF_8);
		try (TestConsole console = new TestConsole(80, 25)) {
			assertEquals(0, draw(Joke.JokeID.Purchase, console, args("e", "v3", "c", "result")));
			assertTrue(console.screen().contains(dummy));
			assertEquals(dummy, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
			Path dest = dir.resolve("out.txt");
			// The key -engine works like e, and o writes the dummy text plus a line separator to
			// the file.
			assertEquals(0, draw(Joke.JokeID.Purchase, console, args("-engine", "v3-legacy", "o", dest.toString())));
			assertEquals(dummy + System.lineSeparator(), Files.readString(dest));
			Files.writeString(dest, "kept");
			assertEquals(1, draw(Joke.JokeID.Purchase, console, args("e", "v3", "o", dest.toString())), "an existing file is refused");
			assertEquals("kept", Files.readString(dest));
			// c file without o fails with IllegalArgumentException from inside invoke0.
			InvocationTargetException noDest = assertThrows(InvocationTargetException.class, () -> draw(Joke.JokeID.Purchase, console, args("e", "v3", "c", "file")));
			assertTrue(noDest.getCause() instanceof IllegalArgumentException);
			assertEquals(-1, draw(Joke.JokeID.Purchase, console, args("e", "v1")), "other engines run as usual");
		}
	}

	@Test
	void theKeyIsTakenOutAndAnswered() throws Exception {
		try (TestConsole console = new TestConsole(80, 25)) {
			Map<String, List<List<String>>> args = args("e", "v1", "key", "鍵");
			assertEquals(-1, draw(Joke.JokeID.LRM, console, args));
			assertTrue(console.screen().contains("パスワードが違います。"));
			// The key entry is removed from the caller's own map, not from a copy.
			assertFalse(args.containsKey("key"));
		}
	}

	@Test
	void snakeReportsItsResult() throws Exception {
		try (TestConsole console = new TestConsole(80, 30)) {
			// No key is typed, so the snake runs until the game ends and afContent returns false.
			assertFalse(Index.afContent(base(Joke.JokeID.Snake, console)));
			assertTrue(console.screen().contains("GAME OVER") && console.screen().contains("残念！目標を達成できなかった!!"));
		}
	}

	@Test
	void hitAndBlowCanBeWon() throws Exception {
		try (TestConsole console = new TestConsole(80, 30)) {
			Base base = base(Joke.JokeID.HitAndBlow, console);
			TestConsole.daemon(() -> {
				try {
					// Each shows call waits up to ten seconds, so the prompt gets about thirty.
					assertTrue(console.shows("[Y/N]?") || console.shows("[Y/N]?") || console.shows("[Y/N]?"));
					// Cleared after the prompt and before y is typed, so the wait below, up to
					// five seconds, only ends when the new round sets the answer.
					HitAndBlow.correct = null;
					console.type("y", "\r");
					for (int i = 0; i < 50 && HitAndBlow.correct == null; i++) Thread.sleep(100);
					for (char digit : HitAndBlow.correct.toCharArray()) console.type(String.valueOf(digit));
					console.type("\r");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertTrue(Index.afContent(base));
			assertTrue(console.screen().contains("お見事！正解です！"));
		}
	}

	@Test
	void unlockShowsTheGuideAndFails() throws Exception {
		try (TestConsole console = new TestConsole(80, 30)) {
			TestConsole.daemon(() -> {
				try {
					console.shows("[Y/N]");
					console.type("n");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertFalse(Index.afContent(base(Joke.JokeID.Unlock, console)));
			assertTrue(console.screen().contains("それじゃ、引き続き楽しんで！"));
		}
	}

	@Test
	void calcCountsTheRightAnswers() throws Exception {
		try (TestConsole console = new TestConsole(80, 30)) {
			// The screen must report 2 questions; with the answers 1 and 0 typed, right can count
			// at most those two.
			CalcGame game = new CalcGame(2, 30, console.terminal);
			TestConsole.daemon(() -> {
				try {
					console.shows("残り時間");
					console.type("1", "\r", "0", "\r");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			int right = game.start();
			assertTrue(right <= 2);
			assertTrue(console.screen().contains("全問題 2 問中...") && console.screen().contains("回答: 2"));
		}
	}

	@Test
	void updateShowsItsProgressUntilStopped() throws Exception {
		try (TestConsole console = new TestConsole(80, 30)) {
			// Update.start is never stopped here; the daemon thread lets the JVM exit anyway.
			TestConsole.daemon(Update::start);
			assertTrue(console.shows("重要な大型アップデートを行っています"));
			assertTrue(console.shows("0.0%"));
			assertTrue(Update.time > 0);
		}
	}
}
