/*
 * Reads arrow keys from a JLine terminal on its own thread and queues them as direction codes for
 * the game loop. The queue is a static synchronized list that each constructor creates anew, and
 * get pops from it on the game thread. destroy clears active, so the read loop stops after its
 * current read.
 */
package com.weltemex.game.snake;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jline.terminal.Terminal;
import org.jline.utils.NonBlockingReader;

public class KeyChecker {
    /**
     * Direction codes in the order the keys were pressed, oldest first.
     */
    static List<Short> KeyEvents;

    Terminal terminal;
    volatile boolean active;

    public KeyChecker(Terminal terminal) {
        KeyEvents = Collections.synchronizedList(new ArrayList<>());
        this.terminal = terminal;
        active = true;
    }

    /**
     * 0 for Windows, 1 for macOS, 2 for Linux and -1 for any other system; it decides which byte
     * must follow the escape.
     */
    short OSType = -1;
    synchronized void checkKey() {
        String OSName = System.getProperty("os.name").toLowerCase();
		if (OSName.startsWith("windows")) OSType = 0;
		else if (OSName.startsWith("mac")) OSType = 1;
        else if (OSName.startsWith("linux")) OSType = 2;
    
        
        NonBlockingReader reader = terminal.reader();
        int ch;
        while (active) {
            try {
                // A -1 from this blocking read means input has ended, and the whole JVM then exits
                // with status -1.
                ch = reader.read();
                // Arrow keys arrive as ESC, then '[' (91) on macOS or 'O' (79) elsewhere, then 'A'
                // to 'D'; each following byte must arrive within 10 ms.
                if (ch == 27) {
                    ch = reader.read(10);
                    if (ch != (OSType == 1 ? 91 : 79)) {
                        skip(reader);
                        continue;
                    }
                    ch = reader.read(10);
                    if (ch < 65 | 68 < ch) {
                        skip(reader);
                        continue;
                    }
                    // Maps A up to 0, B down to 2, C right to 1 and D left to 3, the facing codes
                    // Game uses.
                    if (ch == 65) KeyEvents.add((short)0);
                    else if (ch == 66) KeyEvents.add((short)2);
                    else if (ch == 67) KeyEvents.add((short)1);
                    else if (ch == 68) KeyEvents.add((short)3);
                    skip(reader);
                } else if (ch == -1) System.exit(-1); 
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads until a 10 ms read times out (-2) or input ends (-1), so leftover bytes are not taken
     * as a new key.
     */
    private void skip(NonBlockingReader reader) throws IOException {
        while (reader.read(10) >= 0) continue;
    }

    /**
     * Returns and removes the oldest queued direction, or -1 when the queue is empty; the game
     * calls it once per tick, so fast presses take effect on successive ticks.
     */
    public synchronized static short get() {
        if (KeyEvents.size() == 0) return -1;
        short result = KeyEvents.get(0);
        KeyEvents.remove(0);
        return result;
    }

    public void destroy() {
        active = false;
    }
}
