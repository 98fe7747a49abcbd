/*
 * ready builds a Game on the test terminal, gives it a KeyReader and calls field_init, so play and
 * open run without the menu; other tests run start or Runner.run on a daemon thread and type keys.
 * Results come from the captured screen, from play's return value and from the Game's fields size,
 * field and bomb_max.
 */
package com.weltemex.game.sweep.msweep;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import com.weltemex.TestConsole;

class GameTest {

	/**
	 * Cursor keys as sent in application mode: ESC O followed by C, B or D.
	 */
	static final String RIGHT = "\033OC", DOWN = "\033OB", LEFT = "\033OD";

	Game ready(TestConsole console, int width, int height, int bombs) {
		Game game = new Game(console.terminal, width, height, bombs);
		game.kr = new KeyReader(console.terminal);
		game.field_init();
		return game;
	}

	@Test
	void theMenuStartsAPresetOrAValidCustomSize() throws Exception {
		try (TestConsole console = new TestConsole(100, 40)) {
			Game preset = new Game(console.terminal);
			TestConsole.daemon(preset::start);
			assertTrue(console.shows("C: カスタム設定"));
			console.type("1");
			assertTrue(console.shows("残りの旗: 10"));
			assertArrayEquals(new int[] { 9, 9 }, preset.size);
			// Each preset keeps at least 9 cells free of bombs and has one bomb or more, e.g. 9x9
			// with 10 bombs: 81 - 9 = 72 ≥ 10.
			for (int[] d : Game.DEFAULT_DIFFICULTIES) assertTrue(d[0] * d[1] - 9 >= d[2] && d[2] > 0);
		}
		try (TestConsole console = new TestConsole(100, 40)) {
			Game custom = new Game(console.terminal);
			TestConsole.daemon(custom::start);
			console.type("c", DOWN, DOWN, "9", "9", "9", DOWN, "\r");
			Thread.sleep(500);
			// The bomb field already held 30 and the three 9s were appended, giving 30999; the
			// three Backspaces below bring it back to 30, which 15x15 allows since 225 - 9 = 216 ≥
			// 30.
			assertNull(custom.field, "30999 bombs can't be confirmed");
			console.type("\b", "\b", "\b", DOWN, "\r");
			assertTrue(console.shows("残りの旗: 30"));
			assertEquals(30, custom.bomb_max);
			assertArrayEquals(new int[] { 15, 15 }, custom.size);
		}
	}

	@Test
	void theReplayPromptEditsWideTextAndLeadsBackToTheMenu() throws Exception {
		try (TestConsole console = new TestConsole(100, 40)) {
			Game game = new Game(console.terminal);
			TestConsole.daemon(game::start);
			assertTrue(console.shows("C: カスタム設定"));
			// right and Delete at the end do nothing; DEL (127) is Backspace
			console.type("r", "あい", RIGHT, "\033[3~", LEFT, "\177");
			assertTrue(console.shows("ファイル: い  "));
			console.type("\r", "0");
			assertTrue(console.shows("残りの旗: 3"));
		}
	}

	@Test
	void theFirstOpenNeverHitsABombAndAWinEndsTheGame() throws Exception {
		try (TestConsole console = new TestConsole(100, 40)) {
			// every cell outside the first open's 3x3 is a bomb, so the first open wins
			Game game = ready(console, 9, 9, 72);
			AtomicBoolean result = new AtomicBoolean();
			Thread thread = TestConsole.daemon(() -> result.set(game.play()));
			console.type(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, "x");
			// join waits at most ten seconds; if play hasn't returned by then, result is still
			// false.
			thread.join(10000);
			assertTrue(result.get());
			assertTrue(console.screen().contains(" * * *"), "the bombs are shown at the end");
		}
	}

	@Test
	void openingABombLosesWithTheBoardShown() throws Exception {
		try (TestConsole console = new TestConsole(100, 40)) {
			// 81 - 9 - 71 = 1 leaves a single bomb-free cell outside the first open's 3x3, so
			// checking field[2][4] tells which way two steps reach a bomb.
			Game game = ready(console, 9, 9, 71);
			AtomicBoolean result = new AtomicBoolean(true);
			Thread thread = TestConsole.daemon(() -> result.set(game.play()));
			console.type(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, "x");
			Thread.sleep(300);
			console.type(game.field[2][4].isBomb() ? LEFT : RIGHT);
			console.type(game.field[2][4].isBomb() ? LEFT : RIGHT, "z");
			assertTrue(console.shows("残りの旗: 70"));
			console.type("x");
			assertTrue(thread.isAlive(), "a flagged cell does not open");
			// z takes the flag off, so x now opens the bomb and play returns false.
			console.type("z", "x");
			thread.join(10000);
			assertFalse(result.get());
			assertTrue(console.screen().contains(" *"));
		}
	}

	@Test
	void aChordOpensTheNeighboursOnlyWhenTheFlagsMatch() throws Exception {
		try (TestConsole console = new TestConsole(100, 40)) {
			Game game = ready(console, 5, 5, 1);
			game.field[0][0].setBomb(true);
			game.field[0][1].setBombAround((short) 1);
			game.field[1][0].setBombAround((short) 1);
			game.field[1][1].setBombAround((short) 1);
			assertFalse(game.open(1, 1));
			assertEquals(-1, game.open_ex(1, 1), "no flag placed");
			game.field[0][0].setFlagState(FlagState.Flag);
			assertEquals(0, game.open_ex(1, 1));
			assertEquals(FlagState.Opened, game.field[4][4].flagState(), "an empty cell opens its area");
			assertEquals(FlagState.Flag, game.field[0][0].flagState());

			Game wrong = ready(console, 5, 5, 1);
			wrong.field[0][0].setBomb(true);
			wrong.field[1][1].setBombAround((short) 1);
			// The chord needs (1,1) opened first; here it is set directly, whereas the first game
			// opened it with open.
			wrong.field[1][1].setFlagState(FlagState.Opened);
			wrong.field[0][1].setFlagState(FlagState.Flag);
			assertEquals(1, wrong.open_ex(1, 1), "a wrong flag opens the bomb");
		}
	}

	@Test
	void aSmallTerminalShowsItsMessage() throws Exception {
		try (TestConsole console = new TestConsole(10, 5)) {
			// ready alone prints the small-screen message, before any play.
			ready(console, 9, 9, 10);
			assertTrue(console.screen().contains("画面が小さすぎます"));
		}
	}

	@Test
	void theSizedStartPlaysToAResult() throws Exception {
		try (TestConsole console = new TestConsole(100, 40)) {
			Thread thread = TestConsole.daemon(() -> new Runner().run(10, 10, 10, console.terminal));
			// Walks the board row by row, opening each cell with x, moving right on even rows and
			// left on odd ones and down after a row's tenth cell, and stops once the game ends;
			// each key takes 150 ms, so the full walk is about 30 s.
			for (int y = 0; y < 10 && thread.isAlive(); y++) {
				for (int x = 0; x < 10 && thread.isAlive(); x++) {
					console.type("x", x == 9 ? DOWN : (y % 2 == 0 ? RIGHT : LEFT));
				}
			}
			thread.join(5000);
			assertFalse(thread.isAlive());
			assertTrue(console.screen().contains("残りの旗: "));
		}
	}
}
