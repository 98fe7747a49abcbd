/*
 * Turns a node collection into one summon command for a FallingSand entity stack: the nodes are
 * folded into nested StackedNodes, converted to a compound tag and written as SNBT. Each write
 * runs validate() first, which rejects cycles among collections linked by ReferenceBlocks, since
 * each ReferenceBlock builds a nested Compressor. LimitedWriter caps the output unless the
 * ezp.engines.v4.nolimit property is set. The static compress entry point checks the arguments,
 * picks the target function and sends the result to stdout, a file and optionally the clipboard.
 */
package com.weltemex.ezpatch.engines.v4;

import com.weltemex.ezpatch.common.Clipboards;
import com.weltemex.ezpatch.common.FileUtil;
import com.weltemex.ezpatch.common.Tags;
import com.weltemex.ezpatch.debug.AutoFlashPrintStreamWriter;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import net.querz.nbt.tag.CompoundTag;

public class Compressor {
	/**
	 * Read once at class load; when true, writeResult drops the length cap and compress may stream
	 * output instead of buffering it.
	 */
	public static final boolean NO_LIMIT;
	/**
	 * Character budget for the whole command, including the summon prefix.
	 */
	public static final int MAX_COMMAND_LENGTH = 32500;
	static {
		// コマンド長を無視するモードについて、JVMオプションによる起動を許可します。
		NO_LIMIT = Boolean.getBoolean("ezp.engines.v4.nolimit");
	}
	
	
	Collection<Node> target;
	/**
	 * Position written after the entity name; defaults to one block above the executor.
	 */
	String coordinates;
	int limit;
	
	public Compressor(Node... nodes) {
		this(Arrays.asList(nodes));
	}
	
	public Compressor(Collection<Node> nodes) {
		Objects.requireNonNull(nodes);
		this.target = nodes;
		this.coordinates = "~ ~1 ~";
	}
	
	public void setCoordinates(String coordinates) {
		if (coordinates == null) throw new NullPointerException();
		this.coordinates = coordinates;
	}
	
	public String getResult() {
		StringWriter sw = new StringWriter();
		try {
			writeResult(sw);
		} catch (IOException e) {
			// StringWriterはIOExceptionを投げない
			throw new UncheckedIOException(e);
		}
		return sw.toString();
	}
	
	public void writeResult(Writer dest) throws IOException {
		validate();
		// The cap writes through to dest, so by the time LimitExceededException is thrown, part of
		// the command may already be in dest.
		Writer writer = NO_LIMIT? dest : new LimitedWriter(dest, MAX_COMMAND_LENGTH);
		// 全ての関数呼び出しはsummonコマンドによるFallingSandエンティティ召喚で行う
		writer.write(String.format("summon %s %s ", "FallingSand", coordinates));
		// ノードを１つに結合する
		Iterator<Node> iterator = target.iterator();
		// Folds left to right, so the last node ends up outermost: for A, B, C the result is
		// StackedNode(C, StackedNode(B, A)), with A innermost. With an empty target, tail stays
		// null and toNBT below throws NullPointerException.
		Node tail = null;
		while (iterator.hasNext()) {
			Node node = iterator.next();
			tail = (tail == null)? node : new StackedNode(node, tail);
		}
		
		// SNBTを得て書き出す
		CompoundTag nbt = tail.toNBT();
		nbt.remove("id");	// コマンドにIDは不要
		LegacySNBTWriter snbt_writer = new LegacySNBTWriter(writer);
		snbt_writer.write(nbt, 512);
	}
	
	/**
	 * ノードを再帰的にたどり、参照先ノードが正しいかを検証します。
	 */
	protected void validate() throws ReferenceException {
		// First pass: breadth-first over the collections reachable through ReferenceBlocks,
		// recording which collections each one points to; keys compare by identity, so two equal
		// but separate lists are distinct.
		Map<Collection<Node>, Set<Collection<Node>>> map = new IdentityHashMap<>();
		Queue<Collection<Node>> queue = new LinkedList<>();
		queue.add(target);
		while (!queue.isEmpty()) {
			Collection<Node> ptr = queue.remove();
			// すでにある場合はそれ以降の重複チェックの重複を防ぐためスキップする
			if (map.containsKey(ptr)) continue;
			Set<Collection<Node>> ptrs = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Node node: ptr) {
				MCBlock block = node.getBlockData();
				if (block == null) {
					throw new IllegalStateException(String.format("クラス %s は汎用規則に沿っていません", node.getClass()));
				} else if (!(block instanceof ReferenceBlock)) {
					continue;
				}
				ReferenceBlock casted = (ReferenceBlock)block;
				queue.add(casted.nodes);
				ptrs.add(casted.nodes);
			}
			map.put(ptr, ptrs);
		}
		// ここから深さ優先探索でループ検知
		Map<Collection<Node>, List<Collection<Node>>> ref = new IdentityHashMap<>();
		for (Map.Entry<Collection<Node>, Set<Collection<Node>>> entry: map.entrySet()) {
			// Copied into lists so each stack frame can step through children by index; every
			// referenced collection was queued above, so ref.get never returns null below.
			ref.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		// Each frame pairs a collection with the index of its next child to visit.
		Stack<Map.Entry<Collection<Node>, AtomicInteger>> stack = new Stack<>();
		Set<Collection<Node>> referred = Collections.newSetFromMap(new IdentityHashMap<>()); // いわゆる今参照中のもの
		Set<Collection<Node>> validated = Collections.newSetFromMap(new IdentityHashMap<>());
		// Iterative depth-first search: referred holds the current path, validated holds
		// collections whose whole subtree has no cycle.
		for (Collection<Node> ptr: ref.keySet()) {
			stack.add(Entries.of(ptr, new AtomicInteger()));
			referred.add(ptr);
			while (!stack.isEmpty()) {
				Map.Entry<Collection<Node>, AtomicInteger> entry = stack.peek();
				AtomicInteger index = entry.getValue();
				List<Collection<Node>> ptrs = ref.get(entry.getKey());
				
				// 子要素を見終わった場合は検証済みにして参照中から外す
				if (ptrs.size() <= index.get()) {
					validated.add(entry.getKey());
					stack.pop();
					referred.remove(entry.getKey());
					continue;
				}
				Collection<Node> target = ptrs.get(index.get());
				// A child already on the current path closes a cycle: if A refers to B and B back
				// to A, the walk pushes B, then finds A in referred and throws.
				if (referred.contains(target)) {
					throw new ReferenceException("Circular reference detected");
				}
				// Validated collections are not walked again, but the index advances either way.
				if (!validated.contains(target)) {
					stack.add(Entries.of(target, new AtomicInteger()));
					referred.add(target);
				}
				index.getAndIncrement();
			}
		}
	}
	
	/**
	 * Prints usage for null or empty arguments; otherwise validateArgs runs first and also
	 * defaults the target to main.
	 */
	public static void compress(Arguments arguments) {
		if (arguments == null || arguments.isEmpty()) {
			printUsage();
			return;
		}
		
		validateArgs(arguments);
		
		Compressor compressor = new Compressor(arguments.functions.get(arguments.target));
		try {
			// Streams only when there is no cap and no clipboard request; otherwise the full
			// string is built so it can be printed or written and then copied.
			if (NO_LIMIT && arguments.clip == null) {
				if (arguments.dest == null) {
					if (Main.DEBUG) {
						compressor.writeResult(new AutoFlashPrintStreamWriter(System.out, Charset.defaultCharset()));
					} else {
						PrintWriter out = new PrintWriter(System.out);
						compressor.writeResult(out);
						out.flush();
					}
				} else {
					try (Writer out = Files.newBufferedWriter(arguments.dest, StandardCharsets.UTF_8)) {
						compressor.writeResult(out);
					}
				}
			} else {
				String result = compressor.getResult();
				if (arguments.dest == null) {
					System.out.println(result);
				} else {
					// Writes the command as one line plus the line separator, overwriting any
					// existing file; validateArgs already refused an existing file without
					// replace.
					Files.write(arguments.dest, Collections.singleton(result), StandardCharsets.UTF_8);
				}
				if (arguments.clip != null) {
					switch (arguments.clip) {
					case RESULT:
						Clipboards.copy(result);
						break;
					case FILE:
						Clipboards.copy(arguments.dest.toFile());
						break;
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	private static void printUsage() {
		try {
			// help.txt is looked up next to this class and used as a printf format, with the
			// file.encoding property as its argument.
			URL url = Compressor.class.getResource("help.txt");
			Path path = FileUtil.urlToPath(url);
			byte[] bytes = Files.readAllBytes(path);
			ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
			CharBuffer charBuffer = StandardCharsets.UTF_8.decode(byteBuffer);
			System.out.printf(charBuffer.toString(), System.getProperty("file.encoding"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The checks run in this order; the target defaults to main before the existence check, so a
	 * null target is looked up as main.
	 */
	private static void validateArgs(Arguments arguments) {
		if (arguments.functions.isEmpty()) {
			throw new IllegalArgumentException("入力ファイルが指定されていないか空です");
		}
		if (arguments.dest == null && arguments.clip == Clipboards.ClipOption.FILE) {
			throw new IllegalArgumentException("clipオプションのパラメーターが不正です");
		}
		if (arguments.dest == null && arguments.replace) {
			throw new IllegalArgumentException("--replace オプションは出力先がファイルの場合のみ有効です");
		}
		if (arguments.dest != null && !arguments.replace && Files.exists(arguments.dest)) {
			throw new UncheckedIOException("出力先にはファイルが既に存在します", new FileAlreadyExistsException(arguments.dest.toString()));
		}
		if (arguments.target == null) {
			arguments.target = "main";
		}
		if (!arguments.functions.containsKey(arguments.target)) {
			throw new IllegalArgumentException(String.format("関数 %s は存在しません", arguments.target));
		}
	}
	
	public static class LimitExceededException extends RuntimeException {
		public LimitExceededException() { }
		public LimitExceededException(String message) { super(message); }
	}
	
	/**
	 * 指定された文字数を超えたときに例外を出すライター
	 */
	protected static class LimitedWriter extends Writer {
		Writer dst;
		int limit;
		public LimitedWriter(Writer writer, int limit) {
			this.dst = writer;
			this.limit = limit;
		}
		@Override
		public void write(char[] cbuf, int off, int len) throws LimitExceededException, IOException {
			// Writer's other write methods funnel into this one. With limit 32500, a 32500-char
			// write passes and leaves 0; any later non-empty write throws, and that chunk is never
			// passed on.
			if (limit < len) {
				throw new LimitExceededException();
			} else {
				limit -= len;
				dst.write(cbuf, off, len);
			}
		}
		@Override
		public void flush() throws IOException {
			dst.flush();
		}
		@Override
		public void close() throws IOException {
			dst.close();
		}
	}
	
	/**
	 * Node whose NBT is root's entity with the children's entity attached as a passenger;
	 * getBlockData reports only root's block.
	 */
	protected static class StackedNode implements Node {
		Node root;
		Node children;
		
		public StackedNode(Node root, Node children) {
			this.root = root;
			this.children = children;
		}
		
		@Override
		public MCBlock getBlockData() {
			return root.getBlockData();
		}
		
		@Override
		public CompoundTag toNBT() {
			CompoundTag tag = Node.super.toNBT();
			CompoundTag target = tag;
			// Follows the first passenger at each level, so the children land at the bottom of any
			// existing chain.
			while (target.containsKey("Passengers")) {
				target = target.getListTag("Passengers").asCompoundTagList().get(0); // 先頭のみ
			}
			target.put("Passengers", Tags.listOf(children.toNBT()));
			return tag;
		}
	}
}
