package com.weltemex.ezpatch.af.af2023;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jline.terminal.Size;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.terminal.impl.ExternalTerminal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plays the puzzle game on a terminal built on piped streams (needs a display for the clipboard).
 */
class GameTest {

	PipedOutputStream keys;
	ByteArrayOutputStream screen = new ByteArrayOutputStream();
	PrintStream stdout = System.out;

	Base base(int columns, int rows) throws Exception {
		keys = new PipedOutputStream();
		Terminal terminal = new ExternalTerminal("test", "xterm", new PipedInputStream(keys), new ByteArrayOutputStream(), StandardCharsets.UTF_8);
		terminal.setSize(new Size(columns, rows));
		TerminalBuilder.setTerminalOverride(terminal);
		return new Base();
	}

	/** Waits until the screen shows the text (a new record starts after a 3 s pause). */
	boolean shows(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !screen.toString(StandardCharsets.UTF_8).contains(text); i++) Thread.sleep(100);
		return screen.toString(StandardCharsets.UTF_8).contains(text);
	}

	static void daemon(Runnable runnable) {
		Thread thread = new Thread(() -> { try { runnable.run(); } catch (Throwable t) { t.printStackTrace(System.out); } });
		thread.setDaemon(true);
		thread.start();
	}

	@BeforeEach
	void setUp() throws Exception {
		Files.createDirectories(Game.SAVE_PATH.getParent());
		Files.deleteIfExists(Game.SAVE_PATH);
		System.setOut(new PrintStream(screen, true, StandardCharsets.UTF_8));
	}

	@AfterEach
	void tearDown() throws Exception {
		System.setOut(stdout);
		TerminalBuilder.setTerminalOverride(null);
		Files.deleteIfExists(Game.SAVE_PATH);
	}

	/**
	 * One game thread for the whole story: a game runs until it is cleared, and its output goes to
	 * the shared System.out.
	 */
	@Test
	void playsTheMapAndResumesFromTheSave() throws Exception {
		Base base = base(100, 40);
		Game game = new Game(base);
		daemon(game::start);
		assertTrue(shows("マップ"));
		assertEquals(368, Files.size(Game.SAVE_PATH));
		keys.write("\033OB".getBytes());
		Thread.sleep(300);
		keys.write(" ".getBytes());
		assertTrue(shows("Stage 1"));
		keys.write("\r".getBytes());
		Thread.sleep(300);
		keys.write("wrong\r".getBytes());
		assertTrue(shows("不正解"));
		// Up recalls the shorter answer with the cursor at its end; DEL (127) is Backspace
		keys.write("\r".getBytes());
		Thread.sleep(300);
		keys.write("a longer answer".getBytes());
		Thread.sleep(300);
		keys.write("\033OA".getBytes());
		Thread.sleep(300);
		keys.write("x\177\177".getBytes());
		assertTrue(shows(" > wron  "));
		keys.write("\033".getBytes());

		base.terminal.setSize(new Size(40, 20));
		assertTrue(shows("最低画面サイズ: [48, 24]"));

		// the first game now draws only the size warning; the map comes from the second start
		Map<String, List<List<String>>> args = new HashMap<>();
		args.put("accept", List.of(List.of()));
		Base second = base(100, 40);
		Thread.sleep(1000);
		screen.reset();
		daemon(() -> second.invoke(args));
		assertTrue(shows("マップ"));
		assertFalse(screen.toString(StandardCharsets.UTF_8).contains("30秒の間"));
		// a full-size terminal again, so the first game stops drawing the warning
		base.terminal.setSize(new Size(100, 40));
	}
}
