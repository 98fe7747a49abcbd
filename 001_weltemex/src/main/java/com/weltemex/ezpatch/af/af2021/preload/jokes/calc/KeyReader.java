package com.weltemex.ezpatch.af.af2021.preload.jokes.calc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jline.terminal.Terminal;
import org.jline.utils.NonBlockingReader;

public class KeyReader {
	// Filled by the key thread, emptied by the game thread.
	List<Integer> keyEvents = Collections.synchronizedList(new ArrayList<Integer>());
	Terminal terminal;
	CalcGame base;
	public KeyReader(Terminal term, CalcGame core) {
		terminal = term;
		base = core;
	}
	/**
	 * Turns keystrokes into events: digit 0 to 9 as itself, Backspace (0x08) as -2, carriage
	 * return as -1. Escape sequences are dropped and end of input exits the process. Runs until an
	 * IOException.
	 */
	synchronized void checkKey() {
		NonBlockingReader reader = terminal.reader();
		try {
			while(true) {
				int ch = reader.read();
				if(ch == 0x1B) {
					skip(reader);
				} else if(ch == -1) {
					System.exit(-1);
				} else if(ch == 0x08) {
					keyEvents.add(-2);
				} else if(ch == 0x0D) {
					keyEvents.add(-1);
				} else {
					if(48<=ch & ch<=57) {
						keyEvents.add(ch - 48);
					}
				}
			}
		} catch (IOException e) {}
	}
	
	/**
	 * Drains the rest of an escape sequence, such as an arrow key, until a 10 ms read times out
	 * with -2 or input ends with -1.
	 */
	private void skip(NonBlockingReader reader) throws IOException{
		while(true) {
			if(reader.read(10) < 0) {
				break;
			}
		}
	}
	
	/**
	 * Polls every 100 ms. An interrupt returns 255, which CalcGame takes as the end of the game.
	 */
	public int getNext() {
		while(keyEvents.size() == 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return 255;
			}
		}
		int result = keyEvents.get(0);
		keyEvents.remove(0);
		return result;
	}
}
