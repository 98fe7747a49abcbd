/*
 * Starts the CLI main class in a separate JVM with the jars under target/lib and target/fx,
 * running a one-line command file, and reads its merged output: without options a failed-download
 * warning appears, with ezp.updater.skip=true no warning does, and both times the engine output
 * still follows.
 */
package com.weltemex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's start-up update check, reached with JavaFX on the class path; no update server is
 * reachable here.
 */
class UpdateCheckIT {

	@TempDir
	Path dir;

	String run(String... options) throws Exception {
		Files.writeString(dir.resolve("cmds.txt"), "say 1\n");
		String target = Path.of("target").toAbsolutePath().toString();
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", target + "/lib/*:" + target + "/fx/*"));
		// Options go before the main class name, so they reach the JVM as system properties such
		// as -Dezp.updater.skip.
		command.addAll(List.of(options));
		command.addAll(List.of("com.weltemex.ezpatch.root.Main", "-e", "v1", "-i", "cmds.txt"));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a full pipe can't stall the child.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	@Test
	void aFailedCheckWarnsAndTheEngineRuns() throws Exception {
		String out = run();
		assertTrue(out.contains("[WARN] 更新ソフトのダウンロードに失敗しました"), out);
		assertTrue(out.contains("summon FallingSand"));
		String skipped = run("-Dezp.updater.skip=true");
		assertFalse(skipped.contains("[WARN]"));
		assertTrue(skipped.contains("summon FallingSand"));
	}
}
