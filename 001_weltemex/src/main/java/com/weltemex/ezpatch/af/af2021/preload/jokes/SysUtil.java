/*
 * Small console helpers: a sleep that ignores interruption, a text progress bar drawn with
 * eighth-width block glyphs, and a clear-screen prefix for building a frame.
 */
package com.weltemex.ezpatch.af.af2021.preload.jokes;

import java.io.PrintWriter;

public class SysUtil {
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}
	public static void progress(int width, int percent) {
		System.out.print("[");
		PrintWriter pw = new PrintWriter(System.out);
		for (int i = 0; i < width; i++) {
			int wp = (100/width);
			int p = percent - wp*i;
			p = p<0 ? 0 : p;
			p = p>wp ? wp : p;
			// Each cell covers 100/width percent; e.g. width 10, percent 35, cell 3 gets p=5, so
			// c=5*8/10=4, a half block.
			int c = p*8 / wp;
			pw.print(UNICODE_SQUARE[c]);
		}
		pw.flush();
		System.out.println("] " + percent + " %");
	}
	public static final char[] UNICODE_SQUARE = new char[] {
			' ',
			'▏',
			'▎',
			'▍',
			'▌',
			'▋',
			'▊',
			'▉',
			'█',
	};
	public static StringBuilder cls() {
		StringBuilder sb = new StringBuilder();
		sb.append("\u001B[2J");
		return sb;
	}
}
