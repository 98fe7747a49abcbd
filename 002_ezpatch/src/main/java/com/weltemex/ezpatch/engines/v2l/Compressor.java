package com.weltemex.ezpatch.engines.v2l;

import com.weltemex.ezpatch.common.FileUtil;
import com.weltemex.ezpatch.legacy.main.Sub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Checks the v2l options, then runs the conversion through Sub.CCv2.
 */
public class Compressor {

	/**
	 * 引数をもとにv2l形式の圧縮を実行します。
	 * 
	 * @param arguments 引数のセット
	 */
	public static void compress(Arguments arguments) {
		// arguments must not be null; with no options set, usage is printed instead.
		if (arguments.isEmpty()) {
			printUsage();
			return;
		}

		validateArgs(arguments);
		// dest may be null. A rate above the short range is taken as the largest short, which
		// already folds no file that fits in a command.
		Sub.CCv2(arguments.src, arguments.dest, (short)Math.min(arguments.cprate, Short.MAX_VALUE));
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
			System.out.printf(cbuf.toString(), System.getProperty("file.encoding"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	private static void validateArgs(Arguments arguments) {
		if (arguments.src == null) {
			throw new IllegalArgumentException("入力ファイルが指定されていません");
		}
		// -1 passes as a special value alongside any rate of 5 or more.
		if (arguments.cprate != -1 && arguments.cprate < 5) {
			throw new IllegalArgumentException("圧縮率は-1か5以上である必要があります");
		}
	}

}
