/*
 * Folds a list of command strings into one compressed result by running the v4 compressor in
 * batches, and drives that from parsed arguments. The static compress method checks the arguments,
 * where validateArgs may rewrite comp_factor, then builds an instance and sends the result to
 * standard output, a file or the clipboard. In writeResult, each time comp_factor nodes pile up
 * they are compressed into one command, which becomes the first node of the next batch, and the
 * last batch is compressed straight to the Writer.
 */
package com.weltemex.ezpatch.engines.v2;

import com.weltemex.ezpatch.common.Clipboards;
import com.weltemex.ezpatch.common.FileUtil;
import com.weltemex.ezpatch.debug.AutoFlashPrintStreamWriter;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Compressor {

	List<String> commands;
	/**
	 * Batch size for folding; left at 0 it never equals the list size after an add, so all
	 * commands go through one v4 pass.
	 */
	int comp_factor;

	public Compressor(List<String> commands) {
		this.commands = commands;
	}

	public void setCompFactor(int comp_factor) {
		this.comp_factor = comp_factor;
	}

	/**
	 * 圧縮済みのデータを文字列として取得します。このメソッドが呼ばれる度に圧縮処理が実行されます。
	 * @return データ
	 */
	public String getResult() {
		// Builds the whole result in memory, so every call reruns the batching; IO failures are
		// rethrown unchecked.
		StringWriter sw = new StringWriter();
		try {
			writeResult(sw);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return sw.toString();
	}

	/**
	 * 圧縮済みのデータを指定したWriterへ出力します。
	 * @param dest 出力先のWriter
	 * @throws IOException 出力時にエラーが発生した場合
	 */
	public void writeResult(Writer dest) throws IOException {
		List<Node> list = new LinkedList<>();
		for (String command : commands) {
			list.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.DOWN, command, MCCommandBlockVariant.Type.IMPULSE, false, true)));
			if (list.size() == comp_factor) {
				com.weltemex.ezpatch.engines.v4.Compressor compressor = new com.weltemex.ezpatch.engines.v4.Compressor(list);
				// The folded output is carried as the first node of the new list, so later batches
				// hold only comp_factor - 1 fresh commands.
				list = new LinkedList<>();
				list.add(new StandardNode(
					new MCCommandBlockVariant(
						MCCommandBlockVariant.Facing.DOWN,
						compressor.getResult(),
						MCCommandBlockVariant.Type.IMPULSE,
						false,
						true
					)
				));
			}
		}
		com.weltemex.ezpatch.engines.v4.Compressor compressor = new com.weltemex.ezpatch.engines.v4.Compressor(list);
		compressor.writeResult(dest);
	}

	/**
	 * 引数をもとにv2形式の圧縮を実行します。
	 * 
	 * @param arguments 引数のセット
	 */
	public static void compress(Arguments arguments) {
		if (arguments == null || arguments.isEmpty()) {
			printUsage();
			return;
		}

		// Must run before setCompFactor, because it turns -1 into Integer.MAX_VALUE.
		validateArgs(arguments);
		Compressor compressor = new Compressor(arguments.commands);
		compressor.setCompFactor(arguments.comp_factor);
		try {
			// When v4 NO_LIMIT is false or a clipboard copy is wanted, the full string is built
			// first; otherwise the result is streamed to its destination.
			if (!com.weltemex.ezpatch.engines.v4.Compressor.NO_LIMIT || arguments.clip != null) {
				String result = compressor.getResult();
				if (arguments.dest == null) {
					System.out.println(result);
				} else {
					// Writes the result plus a line separator, creating or truncating the file; an
					// existing file gets here only when replace was set.
					Files.write(arguments.dest, Collections.singleton(result), StandardCharsets.UTF_8);
				}
				if (arguments.clip != null) {
					switch (arguments.clip) {
						case RESULT:
							Clipboards.copy(result);
							break;
						case FILE:
							// dest is non-null here because validateArgs rejects the FILE option
							// without a destination.
							Clipboards.copy(arguments.dest.toFile());
						default:
							break;
					}
				}
			} else {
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
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 使用方法を表示します。使用方法の記載された txt ファイルはリソースとして同一のパッケージ階層に存在します。
	 */
	private static void printUsage() {
		try {
			URL url = Compressor.class.getResource("help.txt");
			Path path = FileUtil.urlToPath(url);
			byte[] bytes = Files.readAllBytes(path);
			ByteBuffer bbuf = ByteBuffer.wrap(bytes);
			CharBuffer cbuf = StandardCharsets.UTF_8.decode(bbuf);
			// The help text is used as a format string, with the JVM file.encoding property as its
			// argument.
			System.out.printf(cbuf.toString(), System.getProperty("file.encoding"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 引数の妥当性を検証します。
	 *
	 * @param arguments 引数のセット
	 */
	private static void validateArgs(Arguments arguments) {
		if (arguments.commands == null || arguments.commands.isEmpty()) {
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

		// Only -1 and values of 5 or more pass, so 0 through 4 and other negatives are rejected.
		if (arguments.comp_factor != -1 && arguments.comp_factor < 5) {
			throw new IllegalArgumentException("区切り単位は-1あるいは5以上である必要があります");
		}

		// -1 は区切りなしを表す
		if (arguments.comp_factor == -1) {
			arguments.comp_factor = Integer.MAX_VALUE;
		}
	}

}
