/*
 * Starts a default game, or a sized one whose key reader and field are set up before play()
 * returns its result.
 */
package com.weltemex.game.sweep.msweep;

import org.jline.terminal.Terminal;

public class Runner {

	public void run(Terminal terminal) {
		Game game = new Game(terminal);
		game.start();
	}

	public boolean run(int width, int height, int bombs,Terminal terminal) {
		Game game = new Game(terminal,width,height,bombs);
		game.kr = new KeyReader(terminal);
		game.field_init();
		return game.play();
	}
}
