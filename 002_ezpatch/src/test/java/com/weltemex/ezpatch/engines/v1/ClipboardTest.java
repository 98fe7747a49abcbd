/*
 * Runs the v1 compressor in-process and reads the system clipboard after each -c mode. result
 * copies the command text, and file copies the written output file as a file list. file without -o
 * must throw with the given message.
 */
package com.weltemex.ezpatch.engines.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.weltemex.ezpatch.common.Args;

/**
 * -c result and -c file (needs a display).
 */
class ClipboardTest {

	@TempDir
	Path dir;

	@Test
	void copiesTheResultOrTheWrittenFile() throws Exception {
		// relative paths: an argument starting with '/' is read as an option
		Path cwd = Path.of("").toAbsolutePath();
		Path in = cwd.relativize(Files.writeString(dir.resolve("cmds.txt"), "say 1\n"));
		Path out = cwd.relativize(dir.resolve("out.txt"));
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		Compressor.compress(Arguments.load(Args.loadFrom(new String[] { "-i", in.toString(), "-c", "result" })));
		// The expected text comes from a Compressor built on the same single command.
		assertEquals(new Compressor(List.of("say 1")).getResult(), clipboard.getData(DataFlavor.stringFlavor));

		Compressor.compress(Arguments.load(Args.loadFrom(new String[] { "-i", in.toString(), "-o", out.toString(), "-c", "file" })));
		assertEquals(List.of(out.toFile()), clipboard.getData(DataFlavor.javaFileListFlavor));
		assertTrue(Files.readString(out).startsWith("summon FallingSand"));

		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> Compressor.compress(Arguments.load(Args.loadFrom(new String[] { "-i", in.toString(), "-c", "file" }))));
		assertEquals("clipオプションのパラメーターが不正です", e.getMessage());
	}
}
