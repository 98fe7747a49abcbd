package com.weltemex.game.snake;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.weltemex.TestConsole;

class GameTest {

	@Test
	void eatingGrowsTheSnakeAndTheWallEndsTheGame() throws Exception {
		try (TestConsole console = new TestConsole(80, 30)) {
			Game game = new Game(20, 15, 1, console.terminal);
			game.food_pos[0] = new int[] { 10, 5 }; // two cells ahead of the head
			int score = game.start();
			assertTrue(score >= 1);
			assertTrue(console.screen().contains("SCORE: 1"));
			assertTrue(console.screen().endsWith("  GAME OVER\n"));
		}
	}

	@Test
	void anArrowTurnsTheSnake() throws Exception {
		try (TestConsole console = new TestConsole(80, 30)) {
			Game game = new Game(20, 15, 0, console.terminal);
			TestConsole.daemon(() -> {
				try {
					console.type("\033OD");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			game.start();
			// the head runs into the left wall on its row, not into the top
			assertTrue(console.screen().contains("\n  ##[][][]"), console.screen());
		}
	}
}
