/*
 * Builds a non-dumb JLine terminal and starts a 20×15 snake game with five foods on a new thread.
 * If the terminal cannot be built, a message and the stack trace go to standard error and no game
 * starts.
 */
package com.weltemex.game.snake;

import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

public class Main {
    public static void main(String[] args) {
        System.out.println();
    	Terminal terminal;
        try {
            terminal = TerminalBuilder.builder().dumb(false).build();
    	} catch (Exception e) {
    		System.err.println("残念！環境が悪いようですねえ！出直してください！");
    		e.printStackTrace();
    		return;
    	}
        Game game = new Game(20, 15, 5, terminal);
        // The score returned by start is not used.
        new Thread(game::start).start();
    }
}
