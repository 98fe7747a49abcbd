package com.weltemex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.jline.terminal.Attributes;
import org.jline.terminal.Size;
import org.jline.terminal.Terminal;
import org.jline.terminal.impl.LineDisciplineTerminal;

/**
 * A terminal on piped streams whose keys a test types, and System.out caught as the screen.
 */
public class TestConsole implements AutoCloseable {

	public final Terminal terminal;
	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;

	public TestConsole(int columns, int rows) throws IOException {
		terminal = new LineDisciplineTerminal("test", "xterm", OutputStream.nullOutputStream(), StandardCharsets.UTF_8);
		terminal.setSize(new Size(columns, rows));
		// as term.sh sets a real terminal: every key at once, Enter as 13
		Attributes attributes = terminal.getAttributes();
		attributes.setInputFlag(Attributes.InputFlag.ICRNL, false);
		attributes.setLocalFlag(Attributes.LocalFlag.ICANON, false);
		attributes.setLocalFlag(Attributes.LocalFlag.ECHO, false);
		terminal.setAttributes(attributes);
		System.setOut(new PrintStream(screen, true, StandardCharsets.UTF_8));
	}

	/** Types each key after a pause, so a program that drops keys typed ahead still sees them. */
	public void type(String... keys) throws Exception {
		for (String key : keys) {
			Thread.sleep(150);
			((LineDisciplineTerminal) terminal).processInputBytes(key.getBytes(StandardCharsets.UTF_8));
		}
	}

	public String screen() {
		return screen.toString(StandardCharsets.UTF_8);
	}

	/** Waits up to ten seconds for the screen to show the text. */
	public boolean shows(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !screen().contains(text); i++) Thread.sleep(100);
		return screen().contains(text);
	}

	public static Thread daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Override
	public void close() {
		System.setOut(stdout);
	}
}
