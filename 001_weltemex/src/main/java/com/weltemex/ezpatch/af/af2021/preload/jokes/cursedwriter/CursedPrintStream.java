/*
 * Wraps a target stream so that text given to print, println or format goes through formatter
 * before it reaches target; the Object and format overloads turn their input into a String and
 * funnel into print(String).
 */
package com.weltemex.ezpatch.af.af2021.preload.jokes.cursedwriter;

import java.io.PrintStream;
import java.util.Locale;
import java.util.function.Function;

/**
 * Sends all text printed through it through the formatter to the target stream.
 */
public class CursedPrintStream extends PrintStream {

	private final PrintStream target;
	private final Function<String, String> formatter;

	public CursedPrintStream(PrintStream target, Function<String, String> formatter) {
		super(target, true);
		this.target = target;
		this.formatter = formatter;
	}

	@Override
	public void print(String s) {
		target.print(formatter.apply(String.valueOf(s)));
	}

	@Override
	public void print(Object obj) {
		print(String.valueOf(obj));
	}

	@Override
	public void println(String x) {
		print(x);
		// The line separator is printed on target after the formatted text, so formatter never
		// sees it.
		target.println();
	}

	@Override
	public void println(Object x) {
		println(String.valueOf(x));
	}

	@Override
	public PrintStream format(String format, Object... args) {
		print(String.format(format, args));
		return this;
	}

	@Override
	public PrintStream format(Locale l, String format, Object... args) {
		print(String.format(l, format, args));
		return this;
	}
}
