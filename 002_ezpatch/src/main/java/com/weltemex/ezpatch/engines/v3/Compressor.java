/*
 * Turns a list of commands plus block dependencies into nested command-block commands, using the
 * v4 Compressor to fold stacks of nodes into one command string. compress() validates the
 * Arguments (which also rewrites comp_factor), builds one Compressor through getCompressor and
 * writes its result to stdout, a file or the clipboard. With AUTO_SPLIT on, a
 * LimitExceededException from that single try switches to splitting: the commands are cut into
 * numbered fragments. Each fragment is chained to the next by a marker command block whose Command
 * tag carries a Base64 id and the fragment number. Each result is then written to its own numbered
 * file or stdout line.
 */
package com.weltemex.ezpatch.engines.v3;

import com.google.gson.JsonElement;
import com.weltemex.ezpatch.common.Clipboards;
import com.weltemex.ezpatch.common.FileUtil;
import com.weltemex.ezpatch.common.JsonElements;
import com.weltemex.ezpatch.common.Tags;
import com.weltemex.ezpatch.debug.AutoFlashPrintStreamWriter;
import com.weltemex.ezpatch.engines.v4.LegacySNBTWriter;
import com.weltemex.ezpatch.engines.v4.MCCommandBlockVariant;
import com.weltemex.ezpatch.engines.v4.Node;
import com.weltemex.ezpatch.engines.v4.StandardNode;
import com.weltemex.ezpatch.root.Main;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Instances are configured by the setters before getResult is called; writeResult reads
 * assertions.size() directly, so setAssertions must have been called first.
 */
public class Compressor {

	/** このクラスが自動分割モードとして有効化されているかどうか */
	public static final boolean AUTO_SPLIT = Boolean.getBoolean("ezp.engines.v4.autosplit");

	List<String> commands;
	Set<Dependency> assertions;
	JsonElement onFailure;
	/**
	 * Number of stacked nodes that triggers a fold into one nested block; Integer.MAX_VALUE (from
	 * -1) means no folding. Left at 0, the size check after each add never matches, so nothing
	 * folds.
	 */
	int comp_factor;
	public Compressor(String... commands) {
		this(Arrays.asList(commands));
	}

	public Compressor(List<String> commands) {
		Objects.requireNonNull(commands);
		this.commands = commands;
	}

	public void setAssertions(Set<Dependency> assertions) {
		this.assertions = assertions;
	}

	public void setFailureMsg(JsonElement onFailure) {
		this.onFailure = onFailure;
	}

	public void setCompressionFactor(int comp_factor) {
		this.comp_factor = comp_factor;
	}

	public String getResult() {
		StringWriter sw = new StringWriter();
		try {
			writeResult(sw);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		return sw.toString();
	}

	/**
	 * Builds the structure in three compressions: the command column, then an upward control
	 * column with the assertion checks, then an outer pair of a nested block and a clearing fill,
	 * written straight to dest.
	 */
	protected void writeResult(Writer dest) throws IOException {
		if(commands.isEmpty()) throw new IllegalArgumentException("パッチの中身が空です。何がしたいんですか？");

		List<Node> stacked = new LinkedList<>();

		for(String command : commands) {
			// Once the stack reaches comp_factor, it is compressed into one command that becomes
			// the first node of a fresh stack, so later folds include it. With comp_factor 5 and
			// 12 commands: 1-5 fold to F1, F1 plus 6-9 fold to F2, leaving F2 and 10-12.
			stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.DOWN, command, MCCommandBlockVariant.Type.IMPULSE, false, true)));
			if(stacked.size() == comp_factor) {
				com.weltemex.ezpatch.engines.v4.Compressor api = new com.weltemex.ezpatch.engines.v4.Compressor(stacked);
				stacked = new LinkedList<>();
				stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.DOWN, api.getResult(), MCCommandBlockVariant.Type.IMPULSE, false, true)));
			}
		}
		stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.DOWN, "setblock ~ ~1 ~ air", MCCommandBlockVariant.Type.CHAIN, false, true)));

		com.weltemex.ezpatch.engines.v4.Compressor api = new com.weltemex.ezpatch.engines.v4.Compressor(stacked);
		stacked = new LinkedList<>();

		// Offsets subtract one per assertion and one for a failure message. With two assertions
		// and a message they give blockdata ~ ~-6 ~, fill ~ ~-7 ~ ~ ~1 ~, fill ~ ~-4 ~ ~ ~3 ~ and
		// coordinates ~ ~-3 ~.
		int dep = assertions.size();
		int msg = onFailure != null ? 1 : 0;
		stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.UP, String.format("blockdata ~ ~%s ~ {auto:1}", -3 - msg - dep), MCCommandBlockVariant.Type.IMPULSE, false, true)));
		stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.UP, String.format("fill ~ ~%s ~ ~ ~1 ~ air", -4 - msg - dep), MCCommandBlockVariant.Type.CHAIN, false, true)));
		if(onFailure != null) {
			stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.UP, String.format("tellraw @a %s", onFailure), MCCommandBlockVariant.Type.CHAIN, false, true)));
		}
		stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.UP, String.format("fill ~ ~%s ~ ~ ~%s ~ air", -2 - dep, 2 + msg), MCCommandBlockVariant.Type.CHAIN, true, true)));

		api.setCoordinates(String.format("~ ~%s ~", -1 - dep));
		// The fourth flag is set here only when assertions follow; among the assertion blocks it
		// is set only on the last one.
		stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.UP, api.getResult(), MCCommandBlockVariant.Type.CHAIN, !assertions.isEmpty(), false)));

		int size = assertions.size(), index = 0;
		for(Dependency dependency : assertions) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("testforblock %s %s %s %s", dependency.pos[0], dependency.pos[1], dependency.pos[2], dependency.id.id));
			// The data value is written whenever NBT follows, even when it is 0, because
			// testforblock takes the data value before the data tag.
			if(dependency.id.meta != 0 || dependency.id.nbt != null) sb.append(' ').append(dependency.id.meta);
			if(dependency.id.nbt != null) {
				StringWriter sw = new StringWriter();
				LegacySNBTWriter writer = new LegacySNBTWriter(sw);
				writer.write(dependency.id.nbt, 500);
				sb.append(' ').append(sw.toString());
			}
			stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.DOWN, sb.toString(), MCCommandBlockVariant.Type.CHAIN, index + 1 == size, true)));
			index++;
		}

		api = new com.weltemex.ezpatch.engines.v4.Compressor(stacked);
		stacked = new LinkedList<>();
		stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.DOWN, api.getResult(), MCCommandBlockVariant.Type.IMPULSE, false, true)));
		// The fill height covers at least the whole structure. For example, two assertions, a
		// message and comp_factor 5 give max(7, 5) = 7. Without folding the column holds every
		// command and the closing setblock.
		int column = comp_factor == Integer.MAX_VALUE ? commands.size() + 1 : comp_factor;
		stacked.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.DOWN, String.format("fill ~ ~ ~ ~ ~%s ~ air", Math.max(4 + msg + dep, column)), MCCommandBlockVariant.Type.IMPULSE, false, true)));

		// Streams the final command to dest instead of building a String, which compress0 relies
		// on when writing without a limit.
		api = new com.weltemex.ezpatch.engines.v4.Compressor(stacked);
		api.writeResult(dest);
	}

	/**
	 * Base marker position; compress adds an offset of 0 to 7 on each axis taken from the fragment
	 * id.
	 */
	private static final int[] FRAGMENT_ALLOC_POS = {-1923, 22, -76};

	/**
	 * コンパイルを開始します
	 * @param arguments {@link Arguments}
	 */
	public static void compress(Arguments arguments) {
		// Null or empty arguments print the usage text instead of compiling.
		if(arguments == null || arguments.isEmpty()) {
			printUsage(); return;
		}

		// Must run before getCompressor: besides checking options it turns comp_factor -1 into
		// Integer.MAX_VALUE.
		validateArgs(arguments);

		if(!AUTO_SPLIT) {
			compress0(arguments);
			return;
		}

		try {
			// The whole patch is tried as one result first; only its LimitExceededException leads
			// to splitting.
			Compressor compressor = getCompressor(arguments);
			String result = compressor.getResult();
			writeResult(result, arguments);
		} catch(com.weltemex.ezpatch.engines.v4.Compressor.LimitExceededException e) {
			int fragment_id = Objects.hash(arguments.patch_id, arguments.deps);
			// Inverting every bit gives an unpatch a different id from the patch with the same
			// inputs.
			if(arguments.unpatch) fragment_id ^= 0xffff_ffff;
			int[] pos_offset = new int[3];
			// Each axis takes three bits: i = 0 reads bits 0-2, i = 1 bits 3-5, i = 2 bits 6-8.
			// For fragment_id 0x1234 the offsets are {4, 6, 0}.
			for(int i = 0; i < 3; i++) pos_offset[i] = (fragment_id >> i * 3) & 7;
			// Bytes 1 to 3 of the id (bits 8-31) give three bytes, which Base64 encodes as four
			// characters without padding.
			String patchid_b64 = Base64.getEncoder().encodeToString(new byte[] {(byte)((fragment_id >> 8) & 0xff), (byte)((fragment_id >> 16) & 0xff), (byte)((fragment_id >> 24) & 0xff)});

			// ここから始まる複雑な処理は気合が足りないと理解できません

			List<String> commands = new ArrayList<>(arguments.commands);
			int count = 0; // 0: ロケーションパッチャ、それ以外 (1が開始) コンパイラパッチャ

			Set<Dependency> first_assertions = new HashSet<>();
			// first_overwrites puts note blocks at the dependency positions in fragment 0;
			// buffer_assertions makes the last fragment check for those note blocks.
			List<String> first_overwrites = new LinkedList<>();

			Set<Dependency> buffer_assertions = new HashSet<>();
			// last_overwrites places the real patch or unpatch blocks at the dependencies and, as
			// built below, ends with bedrock at the marker position.
			List<String> last_overwrites = new LinkedList<>();

			for(Dependency dependency : arguments.deps) {
				Block block = arguments.unpatch ? dependency.id : arguments.patch_id;
				StringBuilder sb = new StringBuilder();
				StringBuilder sb2 = new StringBuilder();
				sb.append(String.format("setblock %s %s %s %s", dependency.pos[0], dependency.pos[1], dependency.pos[2], block.id));
				sb2.append(String.format("setblock %s %s %s %s", dependency.pos[0], dependency.pos[1], dependency.pos[2], Block.NOTEBLOCK.id));
				if(block.meta != 0 || block.nbt != null) sb.append(' ').append(block.meta);
				if(block.nbt != null) {
					StringWriter sw = new StringWriter();
					LegacySNBTWriter writer = new LegacySNBTWriter(sw);
					try { writer.write(block.nbt, 500); } catch(IOException e1) { throw new UncheckedIOException(e1); }
					sb.append(" replace ").append(sw.toString());
				}
				last_overwrites.add(sb.toString());
				first_overwrites.add(sb2.toString());
				arguments.commands.add(sb.toString());
				if(arguments.unpatch) {
					Dependency dependency2 = dependency.clone(); dependency2.id = arguments.patch_id;
					first_assertions.add(dependency2);
				} else {
					first_assertions.add(dependency);
				}

				Dependency dependency2 = dependency.clone(); dependency2.id = Block.NOTEBLOCK;
				buffer_assertions.add(dependency2);
			}

			StringBuilder sb = new StringBuilder();
			sb.append("setblock");
			int[] pos = new int[3];
			for(int i = 0; i < 3; i++) sb.append(' ').append(pos[i] = FRAGMENT_ALLOC_POS[i] + pos_offset[i]);
			last_overwrites.add(sb.toString() + " bedrock");
			sb.append(" command_block 0 replace ");
			// Ends with "replace " so a Command compound can be appended per fragment.
			String setblock_fragment = sb.toString();

			Dependency assertion = new Dependency();
			assertion.pos = pos;
			// Shared marker assertion; its nbt is reassigned for each fragment, so clones are what
			// go into the assertion sets.
			assertion.id = new Block("command_block", 0);

			List<String> results = new LinkedList<>();

			while(true) {
				while(true) {
					// For fragments after the first, everything left plus last_overwrites and the
					// success message is tried as the final fragment; success ends the loop, a
					// limit falls through to splitting off a prefix.
					if(count != 0) try {
						List<String> cmds = new LinkedList<String>();
						Set<Dependency> asserts = new HashSet<Dependency>();
						cmds.addAll(commands);
						cmds.addAll(last_overwrites);
						if(arguments.success != null) cmds.add("tellraw @a " + arguments.success);
						asserts.addAll(buffer_assertions);
						assertion.id.nbt = new Tags.CompoundTagBuilder().put("Command", patchid_b64 + '@' + count).build();
						asserts.add(assertion.clone());
						Compressor compressor = new Compressor(cmds);
						compressor.setAssertions(asserts);
						compressor.setCompressionFactor(arguments.comp_factor);
						compressor.setFailureMsg(getFailureMsg(count));

						results.add(compressor.getResult());
						break;
					} catch(com.weltemex.ezpatch.engines.v4.Compressor.LimitExceededException e1) {}
					// With no commands left the final fragment still exceeded the limit, so only
					// its dependency work remains and no split can help.
					if(commands.isEmpty()) throw new com.weltemex.ezpatch.engines.v4.Compressor.LimitExceededException("依存関係が多すぎます");
					int min = 0, max = commands.size();
					String generated = null;
					// Binary search for the longest prefix that fits: min always fits (or is 0)
					// and max is treated as not fitting. For 10 commands, mid 5 fits, 7 fails, 6
					// fits, leaving min 6; generated holds the result from the last success, which
					// is min.
					while(max - min != 1) {
						int mid = min + max >> 1;
						try {
							List<String> cmds = new LinkedList<String>();
							Set<Dependency> asserts = new HashSet<Dependency>();
							cmds.addAll(commands.subList(0, mid));
							// Fragment 0 puts note blocks at the dependencies and requires bedrock
							// at the marker position; later fragments require the marker to read
							// their own number.
							if(count == 0) {
								cmds.addAll(first_overwrites);
								Dependency dependency = assertion.clone(); dependency.id = Block.BEDROCK;
								asserts.add(dependency);
							} else {
								// The marker block's Command text is the Base64 id, '@', then the
								// fragment number: fragment N checks for N and leaves N + 1 for the
								// next one.
								assertion.id.nbt = new Tags.CompoundTagBuilder().put("Command", patchid_b64 + '@' + count).build();
								asserts.add(assertion.clone());
							}
							cmds.add(setblock_fragment + new Tags.CompoundTagBuilder().put("Command", patchid_b64 + '@' + (count + 1)).build());
							cmds.add("tellraw @a " + getSuccessMsg(count));
							Compressor compressor = new Compressor(cmds);
							compressor.setAssertions(asserts);
							compressor.setCompressionFactor(arguments.comp_factor);
							// Fragment 0 has no earlier fragment, so it shows the user's failure
							// message instead of the "install file N first" text.
							compressor.setFailureMsg(count == 0 ? arguments.failure : getFailureMsg(count));
							generated = compressor.getResult();
							min = mid;
						} catch(com.weltemex.ezpatch.engines.v4.Compressor.LimitExceededException e1) {
							max = mid;
						}
					}
					if(min == 0) throw new com.weltemex.ezpatch.engines.v4.Compressor.LimitExceededException("一つのコマンドが長すぎます");
					results.add(generated);
					// The fitted prefix is dropped from the working copy and count moves to the
					// next fragment.
					commands.subList(0, min).clear();
					count++;
				}
				break;
			}

			if(arguments.dest == null) {
				int index = 0;
				for(String result : results) System.out.printf("%s: %s\n", ++index, result);
			} else try {
				String path = arguments.dest.toString();
				int index = path.lastIndexOf('.');
				// The index comes from the whole path, so "out/patch.txt" yields
				// "out/patch-1.txt", "out/patch-2.txt" and so on, one per fragment in order.
				String filename = index == -1 ? path : path.substring(0, index);
				String extension = index == -1 ? null : path.substring(index + 1);
				FileSystem fs = arguments.dest.getFileSystem();
				index = 0;
				for(String result : results) {
					Path dest = fs.getPath(extension == null
						? new StringBuilder(filename).append('-').append((++index)).toString()
						: new StringBuilder(filename).append('-').append((++index)).append('.').append(extension).toString());
					Files.write(dest, Collections.singleton(result));
				}
			} catch(IOException e1) {
				throw new UncheckedIOException(e1);
			}
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** 自動分割無しのコンパイルを行う */
	private static void compress0(Arguments arguments) {
		Compressor compressor = getCompressor(arguments);

		try {
			// Streaming works only without a limit and without clipboard copying; otherwise the
			// whole String is built so it can be copied.
			if(com.weltemex.ezpatch.engines.v4.Compressor.NO_LIMIT && arguments.clip == null) {
				if(arguments.dest == null) { // ファイルまたはStdoutに出力する

					// デバッグ時は自動フラッシュするライターで出力する
					if(Main.DEBUG) compressor.writeResult(new AutoFlashPrintStreamWriter(System.out, Charset.defaultCharset()));
					else { PrintWriter out = new PrintWriter(System.out); compressor.writeResult(out); out.flush(); }
				} else try (Writer out = Files.newBufferedWriter(arguments.dest, StandardCharsets.UTF_8)) { compressor.writeResult(out); }
			} else {
				String result = compressor.getResult();
				writeResult(result, arguments);
			}
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** {@link Arguments}から{@link Compressor}を生成して返す */
	private static Compressor getCompressor(Arguments arguments) {
		Set<Dependency> assertions = new HashSet<>();
		List<String> commands = new ArrayList<>(arguments.commands);

		for(Dependency dependency : arguments.deps) {
			// An unpatch writes back each dependency's recorded block and asserts the patch block
			// is there; a patch writes patch_id and asserts the recorded block.
			Block block = arguments.unpatch ? dependency.id : arguments.patch_id;
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("setblock %s %s %s %s", dependency.pos[0], dependency.pos[1], dependency.pos[2], block.id));
			if(block.meta != 0 || block.nbt != null) sb.append(' ').append(block.meta);
			if(block.nbt != null) {
				StringWriter sw = new StringWriter();
				LegacySNBTWriter writer = new LegacySNBTWriter(sw);
				try { writer.write(block.nbt, 500); } catch(IOException e) { throw new UncheckedIOException(e); }
				// setblock takes the data value and a replace mode before the data tag, so both
				// precede the SNBT.
				sb.append(" replace ").append(sw.toString());
			}
			commands.add(sb.toString());
			if(arguments.unpatch) {
				Dependency dependency2 = dependency.clone(); dependency2.id = arguments.patch_id;
				assertions.add(dependency2);
			} else {
				assertions.add(dependency);
			}
		}

		// The setblock and tellraw commands are added to a copy, so auto-split still has the
		// patch's own commands in arguments.commands.
		if(arguments.success != null) commands.add("tellraw @a " + arguments.success);
		Compressor compressor = new Compressor(commands);
		compressor.setAssertions(assertions);
		compressor.setCompressionFactor(arguments.comp_factor);
		compressor.setFailureMsg(arguments.failure);
		return compressor;
	}

	/** 結果を出力先に書き出し、指定があればクリップボードにコピーする */
	private static void writeResult(String result, Arguments arguments) throws IOException {
		if(arguments.dest == null) System.out.println(result);
		else Files.write(arguments.dest, Collections.singleton(result), StandardCharsets.UTF_8);
		if(arguments.clip != null) switch(arguments.clip) {
		case RESULT: Clipboards.copy(result); break;
		// validateArgs rejects FILE without a dest, so dest is non-null here.
		case FILE: Clipboards.copy(arguments.dest.toFile()); break;
		default:
		}
	}

	private static JsonElement getFailureMsg(int count) {
		// Fragment number count is file number count + 1, so the file it needs first is number count.
		return new JsonElements.JsonObjectBuilder().put("text", new StringBuilder("この").append("パッチを導入するには先に ").append(count).append(" 番目のパッチを導入する必要があります").toString()).put("color", "red").put("bold", true).build();
	}

	/**
	 * Fragment count is file count + 1, so its success text names file count + 2; fragment 0 (file
	 * 1) tells the user to install file 2 next.
	 */
	private static JsonElement getSuccessMsg(int count) {
		return new JsonElements.JsonObjectBuilder().put("text", new StringBuilder("導入に成功しました。続けて ").append(count + 2).append(" 番目のパッチを導入してください").toString()).put("color", "green").put("bold", true).build();
	}

	private static void printUsage() {
		try {
		URL url = Compressor.class.getResource("help.txt");
		Path path = FileUtil.urlToPath(url);
		byte[] bytes = Files.readAllBytes(path);
		ByteBuffer bbuf = ByteBuffer.wrap(bytes);
		CharBuffer cbuf = StandardCharsets.UTF_8.decode(bbuf);
		// help.txt is used as a printf format with the file encoding as its argument, so any
		// literal percent sign in it must be written as %%.
		System.out.printf(cbuf.toString(), System.getProperty("file.encoding")); // ファイルエンコーディングを挿入
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		} catch(URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	private static void validateArgs(Arguments arguments) {
		if(arguments.patch_id == null) throw new IllegalArgumentException("パッチIDが必要です");
		if(arguments.commands == null || arguments.commands.isEmpty()) throw new IllegalArgumentException("入力ファイルが指定されていないか空です");

		if(arguments.dest == null && arguments.clip == Clipboards.ClipOption.FILE) throw new IllegalArgumentException("clipオプションのパラメーターが不正です");
		if(AUTO_SPLIT && arguments.clip != null) throw new IllegalArgumentException("自動分割モードでは自動コピーは利用できません");
		if(arguments.dest == null && arguments.replace) throw new IllegalArgumentException("--replace オプションは出力先がファイルの場合のみ有効です");
		if(!arguments.replace && arguments.dest != null) {
			// In auto-split mode the names to guard are the numbered ones such as patch-1.txt, not
			// dest itself, so the parent directory is scanned for them.
			if(AUTO_SPLIT) try {
				String path = arguments.dest.getFileName().toString();
				int index = path.lastIndexOf('.');
				String filename = index == -1 ? path : path.substring(0, index);
				String extension = index == -1 ? "" : path.substring(index + 1);
				Path parent = arguments.dest.toAbsolutePath().getParent();
				// This looks for existing files named filename-<digits>.extension (filename-<digits>
				// without a dot), the names auto-split would write.
				PathMatcher pm = parent.getFileSystem().getPathMatcher(String.format("regex:%s-\\d+%s", deregex(filename), index == -1 ? "" : "\\." + deregex(extension)));
				Path matched;

				try(Stream<Path> list = Files.list(parent)) { matched = list.filter(p -> pm.matches(p.getFileName())).findAny().orElse(null); }
				if(matched != null) throw new UncheckedIOException("出力先にはファイルが既に存在します", new FileAlreadyExistsException(matched.toString()));
			} catch(IOException e) {
				throw new UncheckedIOException(e);
			} else if(Files.exists(arguments.dest)) throw new UncheckedIOException("出力先にはファイルが既に存在します", new FileAlreadyExistsException(arguments.dest.toString()));
		}
		if(arguments.comp_factor != -1 && arguments.comp_factor < 5) throw new IllegalArgumentException("区切り単位は-1あるいは5以上である必要があります");

		// Integer.MAX_VALUE makes the fold check in writeResult practically unreachable and marks
		// the unfolded case when the fill height is computed.
		if(arguments.comp_factor == -1) arguments.comp_factor = Integer.MAX_VALUE;
	}

	private static String deregex(String regex) {
		StringBuilder sb = new StringBuilder();
		// Each listed character gets a backslash and then falls through to default, which appends
		// the character itself: "a.b" becomes "a\.b".
		for(char ch : regex.toCharArray()) switch(ch) {
		case '^':
		case '$':
		case '+':
		case '/':
		case '?':
		case '(':
		case ')':
		case '*':
		case '.':
		case '[':
		case ']':
		case '{':
		case '}':
		case '\\':
		case '|':
			sb.append('\\');
		default:
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Equality and hashing use the block and the position contents, so HashSets keep one entry per
	 * position and block pair.
	 */
	public static class Dependency {
		int[] pos;
		Block id;
		private Dependency() {}
		public Dependency(Block id, int x, int y, int z) {
			Objects.requireNonNull(id);
			this.id = id;
			pos = new int[] {x, y, z};
		}
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof Dependency)) return false;
			Dependency casted = (Dependency)obj;
			if(!(Objects.equals(id, casted.id) && Arrays.equals(pos, casted.pos))) return false;
			return true;
		}
		@Override
		public int hashCode() {
			return Objects.hash(id, Arrays.hashCode(pos));
		}
		@Override
		public Dependency clone() {
			Dependency retval = new Dependency();
			retval.id = id.clone();
			retval.pos = pos.clone();
			return retval;
		}
		/**
		 * Parses "x,y,z;block", using air when there is no ';'. Fewer than three coordinates throw
		 * IndexOutOfBoundsException, and because of the split limit "1,2,3,4" leaves "3,4" as the
		 * last part, which fails parsing; both become IllegalArgumentException.
		 */
		static Dependency loadFrom(String spec) {
			try {
				int index = spec.indexOf(';');
				String pos3 = index == -1 ? spec : spec.substring(0, index),
						block = index == -1 ? null : spec.substring(index + 1);
				int[] pos = new int[3];
				String[] split = pos3.split(",", 3);
				for(int i = 0; i < 3; i++) pos[i] = Integer.parseInt(split[i]);
				Dependency dependency = new Dependency();
				dependency.pos = pos;
				dependency.id = block == null ? Block.AIR : Block.loadFrom(block);
				return dependency;
			} catch(IndexOutOfBoundsException e) {
				throw new IllegalArgumentException("座標が必要です", e);
			} catch(NumberFormatException e) {
				throw new IllegalArgumentException("座標が必要です", e);
			}
		}
	}
}
