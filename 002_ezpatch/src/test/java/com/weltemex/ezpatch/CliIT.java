/*
 * Black-box tests of the packaged jar. Each test writes its input into a fresh temporary
 * directory, starts a separate java process on the jar there, and checks the exit code and the
 * merged stdout and stderr text. ezp adds the usual options; tests that need other system
 * properties, or none, call run directly, and exec runs any command line. The jar, and for the
 * last test af2023.jar and the script command, must exist before these run.
 */
package com.weltemex.ezpatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged ezpatch.jar as a user does.
 */
class CliIT {

	/**
	 * Made absolute at class load because every child runs in the temp directory, where the
	 * relative path would not reach the jar.
	 */
	static final Path JAR = Paths.get("target/ezpatch.jar").toAbsolutePath();

	/**
	 * JUnit gives each test its own empty directory, and every relative file name the tests pass
	 * to the program resolves in it.
	 */
	@TempDir
	Path dir;

	record Result(int code, String out) {
	}

	/**
	 * The child uses the java of the JVM running the tests. Options in jvm come before -jar, so
	 * the child JVM takes them as its own system properties, and args go to the program.
	 */
	Result run(List<String> jvm, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
		command.addAll(jvm);
		command.addAll(List.of("-jar", JAR.toString()));
		command.addAll(Arrays.asList(args));
		return exec(command);
	}

	/**
	 * stdin is closed at once, so a program that reads input sees end of stream instead of
	 * waiting, and stderr is merged so that error messages land in out. Reading all output before
	 * waitFor keeps a chatty child from stalling on a full pipe. A child still running after 60 s
	 * fails the assertion before exitValue is asked.
	 */
	Result exec(List<String> command) throws Exception {
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		process.getOutputStream().close();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return new Result(process.exitValue(), out);
	}

	/**
	 * Skips the update check and sets UTF-8 as the child's default charset, matching the UTF-8
	 * decoding in exec.
	 */
	Result ezp(String... args) throws Exception {
		return run(List.of("-Dezp.updater.skip=true", "-Dfile.encoding=UTF-8"), args);
	}

	Path file(String name, String text) throws IOException {
		return file(name, text, StandardCharsets.UTF_8);
	}

	Path file(String name, String text, Charset charset) throws IOException {
		return Files.write(dir.resolve(name), text.getBytes(charset));
	}

	/**
	 * The limit -1 keeps trailing empty strings, so a match at the very end still counts. For
	 * example, count("a,b,", ",") splits into a, b and an empty string and gives 2.
	 */
	static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void usageOfTheProgramAndOfEachEngine() throws Exception {
		// With no arguments the program prints its usage, and an engine named without input prints
		// that engine's usage.
		assertTrue(ezp().out().contains("-e, --engine <エンジン>"));
		String[][] engines = { { "v1", "-e v1 -i" }, { "v2", "-e v2 -i" }, { "v3", "-e v3 -i" }, { "v4", "-e v4 -i" },
				{ "v1-legacy", "-e v1-legacy -i" }, { "v2-legacy", "-e v2-legacy -i" }, { "v3-legacy", "-e v3-legacy -i" } };
		for (String[] engine : engines) {
			Result result = ezp("-e", engine[0]);
			assertTrue(result.out().contains(engine[1]), result.out());
		}
		Result unknown = ezp("-e", "v9");
		assertEquals(1, unknown.code());
		assertTrue(unknown.out().contains("不明な圧縮アルゴリズム: v9"));
	}

	@Test
	void v1PrintsWritesAndRefusesAnExistingFile() throws Exception {
		// Two commands around a # comment, an @ line and a blank line. The second command holds
		// quotes and a trailing backslash to test escaping.
		file("cmds.txt", "say one\n# note\n@skip\n\nsay \"two\" \\\n");
		String out = ezp("-e", "v1", "-i", "cmds.txt").out();
		assertTrue(out.startsWith("summon FallingSand ~ ~1 ~ {"), out);
		// the last command is the outer entity, the first the innermost
		assertTrue(out.indexOf("Command:\"say \\\"two\\\" \\\\\"") < out.indexOf("Command:\"say one\""), out);
		assertFalse(out.contains("note") || out.contains("skip"));

		// -o writes the same first line that printing shows. A second run to that file exits 1
		// unless -r allows the replacement, and -r without -o prints a notice.
		assertEquals(0, ezp("-e", "v1", "-i", "cmds.txt", "-o", "out.txt").code());
		assertEquals(out.substring(0, out.indexOf('\n')), Files.readAllLines(dir.resolve("out.txt")).get(0));
		Result again = ezp("-e", "v1", "-i", "cmds.txt", "-o", "out.txt");
		assertEquals(1, again.code());
		assertTrue(again.out().contains("出力先にはファイルが既に存在します"));
		assertEquals(0, ezp("-e", "v1", "-i", "cmds.txt", "-o", "out.txt", "-r").code());
		assertTrue(ezp("-e", "v1", "-i", "cmds.txt", "-r").out().contains("--replace オプションは出力先がファイルの場合のみ有効です"));
	}

	@Test
	void v2NestsInChunksAndRefusesASmallFactor() throws Exception {
		// With seven commands, -f 5 gives two summons and -f -1 gives one. A factor of 3 is
		// refused.
		file("cmds.txt", "say 1\nsay 2\nsay 3\nsay 4\nsay 5\nsay 6\nsay 7\n");
		String out = ezp("-e", "v2", "-i", "cmds.txt", "-f", "5").out();
		assertEquals(2, count(out, "summon FallingSand"), out);
		// The escaped quotes show that say 1 sits inside the nested summon's Command text.
		assertTrue(out.contains("Command:\\\"say 1\\\""), out);
		assertEquals(1, count(ezp("-e", "v2", "-i", "cmds.txt", "-f", "-1").out(), "summon FallingSand"));
		assertTrue(ezp("-e", "v2", "-i", "cmds.txt", "-f", "3").out().contains("区切り単位は-1あるいは5以上である必要があります"));
	}

	@Test
	void v3BuildsAPatchAndItsUnpatch() throws Exception {
		// The first argument is the block to place, and -d gives the coordinates and the block
		// expected there. The patch tests for dirt and sets stone, and !unpatch swaps the two.
		file("patch.txt", "!success:{\"text\":\"ok\"}\n!failure:{\"text\":\"ng\"}\nsay patched\n");
		String patch = ezp("stone", "-e", "v3", "-i", "patch.txt", "-f", "8", "-d", "1,2,3;dirt").out();
		assertTrue(patch.contains("testforblock 1 2 3 dirt"), patch);
		assertTrue(patch.contains("setblock 1 2 3 stone"), patch);
		assertTrue(patch.contains("say patched") && patch.contains("ok") && patch.contains("ng"), patch);
		String unpatch = ezp("!unpatch", "stone", "-e", "v3", "-i", "patch.txt", "-f", "8", "-d", "1,2,3;dirt").out();
		assertTrue(unpatch.contains("testforblock 1 2 3 stone"), unpatch);
		assertTrue(unpatch.contains("setblock 1 2 3 dirt"), unpatch);
		assertTrue(ezp("stone", "-e", "v3", "-i", "patch.txt", "-f", "-1", "-d", "1,2,3;dirt").out().contains("fill ~ ~ ~ ~ ~6 ~ air"));
		assertTrue(ezp("stone@x", "-e", "v3", "-i", "patch.txt", "-f", "8").out().contains("メタデータは整数である必要があります"));
		assertTrue(ezp("stone", "-e", "v3", "-i", "patch.txt", "-f", "8", "-d", "1,2").out().contains("座標が必要です"));
	}

	@Test
	void v3AutoSplitWritesNumberedFiles() throws Exception {
		// 150 lines of 304 characters, 45,600 in all, cannot fit one command, so the autosplit
		// property makes v3 write out-1.txt, out-2.txt and so on in place of out.txt.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 150; i++) sb.append("say ").append("y".repeat(300)).append('\n');
		file("patch.txt", sb.toString());
		Result result = run(List.of("-Dezp.updater.skip=true", "-Dezp.engines.v4.autosplit=true"),
				"stone", "-e", "v3", "-i", "patch.txt", "-f", "8", "-d", "1,2,3;dirt", "-o", "out.txt");
		assertEquals(0, result.code(), result.out());
		assertTrue(Files.exists(dir.resolve("out-1.txt")) && Files.exists(dir.resolve("out-2.txt")));
		// Three backslashes before the quote mean the command text in out-2 is nested two levels
		// deep.
		assertTrue(Files.readString(dir.resolve("out-2.txt")).contains("{Command:\\\\\\\""));
		String all = "";
		for (int i = 1; Files.exists(dir.resolve("out-" + i + ".txt")); i++) {
			String text = Files.readString(dir.resolve("out-" + i + ".txt"));
			assertTrue(text.length() <= 32501);
			// the first file leaves marker 1; each later file checks the one before it
			assertTrue(text.contains("@" + (i == 1 ? 1 : i - 1) + "\\"), "file " + i);
			all += text;
		}
		assertEquals(1, count(all, "setblock 1 2 3 stone"), "only the last file sets the dependency");
		Result again = run(List.of("-Dezp.updater.skip=true", "-Dezp.engines.v4.autosplit=true"),
				"stone", "-e", "v3", "-i", "patch.txt", "-f", "8", "-d", "1,2,3;dirt", "-o", "out.txt");
		assertEquals(1, again.code(), "existing files are refused");
	}

	@Test
	void v4FunctionsReferencesAndErrors() throws Exception {
		// Lines before the first $ label form the default function. The P and R lines both refer
		// to $sub, which is defined after the blank line.
		file("f.txt", "C  UA say main\nB     stone 1 {a:1}\nP     $sub\nRN  A ~ ~2 ~$sub\n\n$sub\nCNC A say sub\n");
		String out = ezp("-e", "v4", "-i", "f.txt").out();
		assertTrue(out.contains("Block:\"stone\",Time:1,Data:1,TileEntityData:{a:1}"), out);
		assertTrue(out.contains("Command:\"summon FallingSand ~ ~2 ~ {Block:\\\"chain_command_block\\\""), out);
		// sub is referred to twice, so say sub must appear twice, at whatever escape level each
		// reference lands.
		assertEquals(2, count(out, "Command:\"say sub\"") + count(out, "Command:\\\"say sub\\\""), out);
		String sub = ezp("-e", "v4", "-i", "f.txt", "--main", "sub").out();
		assertFalse(sub.contains("say main"));
		assertTrue(ezp("-e", "v4", "-i", "f.txt", "--main", "nope").out().contains("関数 nope は存在しません"));

		// Each error has its own message: functions that refer to each other, a reference to a
		// function never defined, and an unknown direction letter.
		file("circ.txt", "$a\nP     $b\n$b\nP     $a\n");
		assertTrue(ezp("-e", "v4", "-i", "circ.txt").out().contains("Circular reference detected: "));
		file("undef.txt", "P     $nope\n");
		assertTrue(ezp("-e", "v4", "-i", "undef.txt").out().contains("Undefined reference to nope"));
		file("bad.txt", "CX   say\n");
		assertTrue(ezp("-e", "v4", "-i", "bad.txt").out().contains("向き X は不正です"));
	}

	@Test
	void lengthLimitAndNoLimit() throws Exception {
		// 200 lines of 210 characters, 42,000 in all, exceed the limit. By default v4 exits 1,
		// while the nolimit property lets it print the whole command.
		file("big.txt", ("C     say " + "x".repeat(200) + "\n").repeat(200));
		Result limited = ezp("-e", "v4", "-i", "big.txt");
		assertEquals(1, limited.code());
		assertTrue(limited.out().contains("圧縮中にエラーが発生しました"));
		Result free = run(List.of("-Dezp.updater.skip=true", "-Dezp.engines.v4.nolimit=true"), "-e", "v4", "-i", "big.txt");
		assertEquals(0, free.code());
		assertTrue(free.out().length() > 32500);

		file("long.txt", ("say " + "x".repeat(200) + "\n").repeat(60));
		List<String> nolimit = List.of("-Dezp.updater.skip=true", "-Dezp.engines.v4.nolimit=true");
		String v1 = run(nolimit, "-e", "v1", "-i", "long.txt").out();
		String command = v1.substring(0, v1.indexOf('\n'));
		// The line passes 8192 characters and must still end in its closing brace.
		assertTrue(command.length() > 8192 && command.endsWith("}"), v1);
		run(nolimit, "-e", "v1", "-i", "long.txt", "-o", "long.out");
		// The file must equal the printed line exactly, so it holds the command with no line end
		// after it.
		assertEquals(command, Files.readString(dir.resolve("long.out")));
	}

	@Test
	void japaneseInputInUtf8AndShiftJis() throws Exception {
		file("utf8.txt", "# 日本語のコメント@テスト\nC     say こんにちは\n");
		file("sjis.txt", "# 日本語のコメント@テスト\nC     say こんにちは\n", Charset.forName("Shift_JIS"));
		file("patch.txt", "# 日本語のコメント@テスト\nsay こんにちは\n", Charset.forName("Shift_JIS"));
		for (String name : new String[] { "utf8.txt", "sjis.txt" }) {
			ezp("-e", "v4", "-i", name, "-o", name + ".out");
			// readString decodes UTF-8 and throws on malformed bytes, so the output must be UTF-8
			// even when the input was Shift_JIS.
			assertTrue(Files.readString(dir.resolve(name + ".out")).contains("say こんにちは"), name);
		}
		ezp("stone", "-e", "v3", "-i", "patch.txt", "-f", "8", "-d", "1,2,3", "-o", "patch.out");
		assertTrue(Files.readString(dir.resolve("patch.out")).contains("say こんにちは"));
	}

	@Test
	void legacyEngines() throws Exception {
		// Of the nine lines, the # line, the ! line and the blank line are skipped, leaving six
		// commands, so with no folding the fill reaches ~-6.
		file("in.txt", "say 1\n# c\n!x\n\nsay 2\nsay 3\nsay 4\nsay 5\nsay 6\n");
		String v1 = ezp("-e", "v1-legacy", "-i", "in.txt").out();
		assertTrue(v1.contains("summon FallingSand ~ ~1 ~ {Block:command_block,Time:1,DropItem:0,TileEntityData:{Command:say 1,auto:1}"), v1);
		assertTrue(v1.contains("fill ~ ~ ~ ~ ~-6 ~ air"), v1);
		assertFalse(v1.contains("Command:!x"));
		ezp("-e", "v1-legacy", "-i", "in.txt", "-o", "out.txt");
		assertTrue(Files.readString(dir.resolve("out.txt")).startsWith("summon FallingSand"));
		assertTrue(ezp("-e", "v1-legacy", "-i", "in.txt", "-o", "out.txt").out().contains("出力先には既にファイルが存在します"));
		assertTrue(ezp("-e", "v1-legacy", "-o", "x.txt").out().contains("入力ファイルが指定されていません"));

		// These numbers match Sub.CCv2 with cpRate 5. The counter starts at 1 and reaches 4 on the
		// third of the six commands, which adds one fold, so fill reaches ~-7 and a second summon
		// appears.
		String v2 = ezp("-e", "v2-legacy", "-i", "in.txt", "-c", "5").out();
		assertEquals(2, count(v2, "summon FallingSand ~ ~1 ~"), v2);
		assertTrue(v2.contains("fill ~ ~ ~ ~ ~-7 ~ air"), v2);
		assertTrue(ezp("-e", "v2-legacy", "-i", "in.txt", "-c", "3").out().contains("圧縮率は-1か5以上である必要があります"));

		file("patch.txt", "!success:{\"text\":\"ok\"}\nsay patched\n");
		String v3 = ezp("stone", "-e", "v3-legacy", "-i", "patch.txt", "-u", "1,2,3,stone").out();
		assertTrue(v3.contains("testforblock 1 2 3 stone") && v3.contains("Command:say patched"), v3);
		assertTrue(v3.contains("処理は正常に終了しました。"));
		// In 1,2,3,,dirt the fourth field is empty and dirt is the fifth. The unpatch tests for
		// stone and sets dirt.
		String unpatch = ezp("!unpatch", "stone", "-e", "v3-legacy", "-i", "patch.txt", "-u", "1,2,3,,dirt").out();
		assertTrue(unpatch.contains("setblock 1 2 3 dirt") && unpatch.contains("testforblock 1 2 3 stone"), unpatch);
		assertTrue(ezp("stone", "-e", "v3-legacy", "-i", "patch.txt", "-u", "1,2,3,foo").out().contains("有効なブロックIDが指定されていません"));

		// quotes: an escaped one is escaped once more, and braces and separators inside them are text
		file("q.txt", "say \\\"x\\\"\n");
		assertTrue(ezp("-e", "v1-legacy", "-i", "q.txt").out().contains("Command:say \\\\\\\"x\\\\\\\","), "say \\\"x\\\" once escaped");
		String quoted = ezp("stone@0@{a:\"}\"}", "-e", "v3-legacy", "-i", "q.txt", "-u", "1,2,3,stone@0@{CustomName:\"a,b\"}").out();
		assertTrue(quoted.contains("testforblock 1 2 3 stone 0 {CustomName:\"a,b\"}") && quoted.contains("replace {a:\"}\"}"), quoted);
	}

	@Test
	void aprilFoolsHook() throws Exception {
		// With debug and af.active set, a run without -af starts with a tip, and -af disable gives
		// the plain command; ezp alone shows no tip.
		List<String> af = List.of("-Dezp.updater.skip=true", "-Dezp.debug=true", "-Dezp.af.active=true");
		file("cmds.txt", "say 1\n");
		Result help = run(af, "-af", "help");
		assertEquals(0, help.code());
		assertTrue(help.out().contains("-af, --aprilfools <名前>"));
		Result disabled = run(af, "-af", "disable", "-e", "v1", "-i", "cmds.txt");
		assertTrue(disabled.out().startsWith("summon FallingSand"), disabled.out());
		assertTrue(run(af, "-e", "v1", "-i", "cmds.txt").out().startsWith("[Tips] "));
		assertTrue(run(af, "-af", "nope", "-e", "v1", "-i", "cmds.txt").out().contains("貴方の探し物はここには存在しません"));
		assertFalse(ezp("-e", "v1", "-i", "cmds.txt").out().contains("[Tips]"));
	}

	@Test
	void updateCheckWithoutJavaFx() throws Exception {
		file("cmds.txt", "say 1\n");
		// With no options the update check stays on. This passes only where the JVM under
		// java.home cannot load JavaFX, and the command still follows the note.
		Result result = run(List.of(), "-e", "v1", "-i", "cmds.txt");
		assertTrue(result.out().contains("注: JavaFXが読み込めないため自動アップデートをスキップしました"));
		assertTrue(result.out().contains("summon FallingSand"));
		assertFalse(ezp("-e", "v1", "-i", "cmds.txt").out().contains("注:"));
	}

	@Test
	void af2023WritesTheScreenFileInATerminal() throws Exception {
		// The program finds af2023.jar at .work/af/2023 under its working directory.
		Files.createDirectories(dir.resolve(".work/af"));
		Files.copy(Paths.get("target/af2023.jar"), dir.resolve(".work/af/2023"));
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String command = java + " -Dezp.updater.skip=true -Dezp.debug=true -Dezp.af.active=true -jar " + JAR + " -af 2023 -o out.txt";
		// script gives the program the terminal it needs
		Result first = exec(List.of("script", "-qec", command, "/dev/null"));
		assertEquals(0, first.code(), first.out());
		assertTrue(first.out().contains("出力に成功しました"));
		assertTrue(Files.exists(dir.resolve("out.scr")));
		// With out.scr now present, the same run must end with 255.
		Result second = exec(List.of("script", "-qec", command, "/dev/null"));
		assertEquals(255, second.code(), second.out());
	}
}
