/*
 * Holds standalone diagnostic routines. One feeds a fixed sequence of command-block nodes to
 * Compressor and prints its output, one probes how deep the call stack goes, one dumps the system
 * properties, and one times charset detection on a file in the working directory.
 */
package com.weltemex.ezpatch.debug;

import com.weltemex.ezpatch.common.FileUtil;
import com.weltemex.ezpatch.engines.v4.Compressor;
import com.weltemex.ezpatch.engines.v4.MCCommandBlockVariant;
import com.weltemex.ezpatch.engines.v4.MCCommandBlockVariant.Facing;
import com.weltemex.ezpatch.engines.v4.MCCommandBlockVariant.Type;
import com.weltemex.ezpatch.engines.v4.StandardNode;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Debug {
	public static void main(String[] args) throws Exception {
	}

	static void compressSample() {
		try {
			// The commands mix backslashes, double quotes, an unbalanced bracket, a target
			// selector and non-ASCII text; Compressor's result is written to standard output as
			// UTF-8.
			new Compressor(
					new StandardNode(
							new MCCommandBlockVariant(
									Facing.DOWN, "setblock ~ ~1 ~ air", Type.CHAIN, false, true)),
					new StandardNode(
							new MCCommandBlockVariant(
									Facing.DOWN, "say aaa", Type.IMPULSE, false, true)),
					new StandardNode(
							new MCCommandBlockVariant(
									Facing.DOWN, "say bbb", Type.IMPULSE, false, true)),
					new StandardNode(
							new MCCommandBlockVariant(
									Facing.DOWN, "say \\\\\\", Type.IMPULSE, false, true)),
					new StandardNode(
							new MCCommandBlockVariant(
									Facing.DOWN, "say \"\"\"", Type.IMPULSE, false, true)),
					new StandardNode(
							new MCCommandBlockVariant(
									Facing.DOWN, "say {[}", Type.IMPULSE, false, true)),
					new StandardNode(
							new MCCommandBlockVariant(
									Facing.DOWN, "say Hello, @p!", Type.IMPULSE, false, true)),
					new StandardNode(
							new MCCommandBlockVariant(
									Facing.DOWN, "say テストコード終わり", Type.IMPULSE, false, true)),
					new StandardNode(
							new MCCommandBlockVariant(
									Facing.DOWN, "fill ~ ~-2 ~ ~ ~ ~ air", Type.IMPULSE, false, true)))
					.writeResult(new AutoFlashPrintStreamWriter(System.out, StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void measureStackDepth(int val) {
		// There is no base case: the recursion runs until the stack overflows, so the last number
		// printed is the depth reached from the starting value.
		System.out.println(val);
		measureStackDepth(val + 1);
	}

	static void printProperties() {
		System.getProperties().forEach((k, v) -> System.out.printf("%s=%s\n", k, v));
	}

	static void timeCharsetDetection() {
		try {
			var path = Paths.get("test0.ctf");
			var charset = FileUtil.detectCharset(path);

			// Only the second detection call is timed; the first one runs beforehand, untimed, and
			// its result is overwritten.
			long nanos = System.nanoTime();
			charset = FileUtil.detectCharset(path);
			System.out.println(System.nanoTime() - nanos);

			System.out.println(charset);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
