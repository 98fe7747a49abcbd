/*
 * Polls the terminal size every 100 ms and calls game.Graphic() when width or height changes, then
 * remembers the new size; it runs until its thread is interrupted.
 */
package com.weltemex.game.sweep.msweep;

import org.jline.terminal.Terminal;

public class ResizeManager {
	Terminal terminal;
	Game game;
	public ResizeManager(Terminal terminal,Game game){
		this.terminal=terminal;
		this.game=game;
	}

	/**
	 * Redraws the game whenever the terminal size changes.
	 */
	void startCheck(){
		int ConsoleW=terminal.getWidth();
		int ConsoleH=terminal.getHeight();
		while(true){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
			if(terminal.getWidth()!=ConsoleW|terminal.getHeight()!=ConsoleH){
				game.Graphic();
				ConsoleW=terminal.getWidth();
				ConsoleH=terminal.getHeight();
			}
		}
	}
}
