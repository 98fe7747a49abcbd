package com.weltemex.game.sweep.main;

import com.weltemex.game.sweep.msweep.Runner;

import java.io.IOException;

import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

/**
 * The main program that runs the Game
 */

public class Main {

	/**
	 * Shared so other classes can reach the terminal once main has built it.
	 */
	public static Terminal terminal;
	public static final boolean DEBUG=false;

	public static void main(String[] args) {
		try {
			// With the dumb fallback disabled, the builder throws IllegalStateException when no
			// real terminal can be created.
			terminal=TerminalBuilder.builder().dumb(DEBUG).build();
		} catch(IllegalStateException e) {
			System.err.println("このソフトは本環境で実行することは出来ません");//cannot run at this environment
			return;
		} catch(IOException e) {//unexpectedly
			e.printStackTrace();
			return;
		}
		new Runner().run(terminal);
	}
}
