/*
 * Reads files as characters, guesses a text file's charset, maps resource URLs (including ones
 * inside a jar) to Paths, compares file contents and downloads URLs. The static initialiser builds
 * the candidate charset sets and loads a sorted table of characters from the common_chars_jp
 * resource. detectCharset tries the byte-pattern check first, then scores decoders by how many
 * table characters they yield, over the common set and then every charset, and falls back to the
 * platform default. If the table cannot be read, class initialisation fails with a
 * RuntimeException.
 */
package com.weltemex.ezpatch.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FileUtil {

	private static final Charset SHIFT_JIS;
	private static final Set<Charset> COMMON_CHARSETS;
	private static final Set<Charset> ALL_CHARSETS;
	private static final char[] COMMON_CHARS_JP;

	static {
		Charset charset;
		try {
			// The SJIS alias may be absent on a runtime. A null value then removes it from
			// scoring, and makes detectCharsetByMark throw when its pattern is found.
			charset = Charset.forName("SJIS");
		} catch (UnsupportedCharsetException e) {
			charset = null;
		}
		SHIFT_JIS = charset;

		Set<Charset> commonSet = new HashSet<>();
		commonSet.add(StandardCharsets.ISO_8859_1);
		commonSet.add(StandardCharsets.US_ASCII);
		commonSet.add(StandardCharsets.UTF_16);
		commonSet.add(StandardCharsets.UTF_16BE);
		commonSet.add(StandardCharsets.UTF_16LE);
		commonSet.add(StandardCharsets.UTF_8);
		if (SHIFT_JIS != null)
			commonSet.add(SHIFT_JIS);
		COMMON_CHARSETS = Collections.unmodifiableSet(commonSet);
		ALL_CHARSETS = Collections.unmodifiableSet(new HashSet<>(Charset.availableCharsets().values()));

		try {
			URL url = FileUtil.class.getResource("common_chars_jp");
			Path path = FileUtil.urlToPath(url);
			char[] chars = FileUtil.readAllChars(path, StandardCharsets.UTF_8);
			// Sorted so that each decoded character can be looked up with binarySearch.
			Arrays.sort(chars);
			COMMON_CHARS_JP = chars;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private FileUtil() {
		throw new UnsupportedOperationException();
	}

	public static char[] readAllChars(Path path, Charset charset) throws IOException {
		byte[] bytes = Files.readAllBytes(path);
		ByteBuffer bbuf = ByteBuffer.wrap(bytes);
		// Charset.decode replaces malformed or unmappable bytes with the replacement character
		// rather than throwing.
		CharBuffer cbuf = charset.decode(bbuf);
		char[] chars = new char[cbuf.remaining()];
		cbuf.get(chars);
		return chars;
	}

	public static String readAll(Path path, Charset charset) throws IOException {
		return new String(FileUtil.readAllChars(path, charset));
	}

	public static Charset detectCharset(Path path) throws IOException {
		Charset result = FileUtil.detectCharsetByMark(path);
		if (result != null)
			return result;

		result = FileUtil.detectCharsetByCommonChars(path, FileUtil.COMMON_CHARSETS);
		if (result != null)
			return result;

		result = FileUtil.detectCharsetByCommonChars(path, FileUtil.ALL_CHARSETS);
		if (result != null)
			return result;

		return Charset.defaultCharset();
	}

	/**
	 * Each charset reopens the file with a strict decoder, so any malformed or unmappable sequence
	 * disqualifies it (match -1). Otherwise the score is the count of decoded characters found in
	 * the table. The highest score wins; a tie keeps whichever charset the set's iteration reached
	 * first. Returns null only when every charset fails or targets is empty.
	 */
	public static Charset detectCharsetByCommonChars(Path path, Set<Charset> targets) throws IOException {
		Charset result = null;
		int matchMax = Integer.MIN_VALUE;
		ByteBuffer bbuf = ByteBuffer.allocate(1024);
		CharBuffer cbuf = CharBuffer.allocate(1024);
		for (Charset charset : targets) {
			ByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ);
			CharsetDecoder decoder = charset.newDecoder();
			decoder.onMalformedInput(CodingErrorAction.REPORT);
			decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			int match = 0;
		loop: {
				// bbuf is cleared once per charset. compact at the end of each pass keeps
				// undecoded trailing bytes, such as a multibyte character split across reads, for
				// the next read. The decoder is told input has ended once read returns -1.
				for (bbuf.clear();;) {
					cbuf.clear();
					int len = channel.read(bbuf);
					bbuf.flip();
					if (!bbuf.hasRemaining())
						break loop;

					CoderResult decResult = decoder.decode(bbuf, cbuf, len == -1);
					if (decResult.isError()) {
						match = -1;
						break loop;
					}

					cbuf.flip();
					if (!cbuf.hasRemaining())
						break loop;

					while (cbuf.hasRemaining()) {
						char ch = cbuf.get();
						if (Arrays.binarySearch(COMMON_CHARS_JP, ch) < 0)
							continue;
						match++;
					}

					bbuf.compact();
				}
			}
			channel.close();
			if (match != -1 && matchMax < match) {
				matchMax = match;
				result = charset;
			}
		}
		return result;
	}

	/**
	 * Example: a first byte of 0xFE gives UTF-16BE. Otherwise, for bytes 41 40 E9, the 0x40 sets
	 * atMark and the following 0xE9 gives UTF-8. The first byte is never tested as 0x40, atMark
	 * carries across 1024-byte reads, and in 40 40 E9 the second 0x40 only clears the flag.
	 * Returns null when no pattern appears.
	 */
	public static Charset detectCharsetByMark(Path path) throws IOException {
		try (ByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			boolean headChecked = false, atMark = false;
			while (true) {
				buffer.clear();
				channel.read(buffer);
				buffer.flip();
				if (buffer.remaining() == 0)
					break;
				while (buffer.hasRemaining()) {
					byte b = buffer.get();
					if (!headChecked) {
						headChecked = true;
						switch (b) {
						case (byte) 0xFE:
							return StandardCharsets.UTF_16BE;
						case (byte) 0xFF:
							return StandardCharsets.UTF_16LE;

						default:
							continue;
						}
					}
					if (atMark) {
						atMark = false;
						switch (b) {
						case (byte) 0xe9:
							return StandardCharsets.UTF_8;
						case (byte) 0x90:
							if (SHIFT_JIS != null)
								return SHIFT_JIS;
							throw new UnsupportedCharsetException(
									"Charset SJIS(MS932) was detected but unsupported on this platform");

						default:
							continue;
						}
					}
					if (b == (byte) 0x40)
						atMark = true;
				}
			}
			return null;
		}
	}

	/**
	 * runned from jar?
	 */
	private static Boolean runnedFromJar = null;

	/**
	 * runned from jar? <br>
	 *
	 * cache value
	 *
	 * @return true, if runned from jar
	 */
	public static boolean isRunnedFromJar() {
		// Resolves a class resource next to this class. It gives false if that resource is absent,
		// otherwise true only for a jar: URL.
		if (runnedFromJar != null)
			return runnedFromJar;

		URL url = FileUtil.class.getResource("Util.class");
		if (url == null) {
			FileUtil.runnedFromJar = false;
			return false;
		}
		String protocol = url.getProtocol();
		FileUtil.runnedFromJar = protocol.equals("jar");
		return FileUtil.runnedFromJar;
	}

	/**
	 * This field has no initialiser, so the map that urlToPath creates during the static block is
	 * kept.
	 */
	private static Map<String, FileSystem> fileSystems;

	/**
	 * Example: jar:file:/a/app.jar!/x/help.txt is split at the last '!' into jar:file:/a/app.jar,
	 * which keys and creates one zip file system, and /x/help.txt, the path inside it. Other
	 * protocols go to Paths.get, which needs an installed provider for the scheme. A null URL
	 * throws NullPointerException.
	 */
	public static Path urlToPath(URL url) throws URISyntaxException, IOException {
		if (FileUtil.fileSystems == null)
			FileUtil.fileSystems = new HashMap<>();

		String protocol = Objects.requireNonNull(url).getProtocol();
		if (protocol.equals("jar")) {
			Map<String, String> env = new HashMap<>();
			String path = url.toURI().toString();
			int index = path.lastIndexOf('!');

			String[] parts = { path.substring(0, index), path.substring(index + 1) };
			FileSystem fileSystem = FileUtil.fileSystems.get(parts[0]);
			if (fileSystem == null)
				FileUtil.fileSystems.put(parts[0], fileSystem = FileSystems.newFileSystem(URI.create(parts[0]), env));
			return fileSystem.getPath(parts[1]);
		} else {
			return Paths.get(url.toURI());
		}
	}

	public static boolean dataEquals(Path leftPath, Path rightPath) throws IOException {
		if (leftPath == rightPath)
			return true;
		if (leftPath == null || rightPath == null)
			return false;
		if (leftPath.equals(rightPath))
			return true;
		if (Files.isSameFile(leftPath, rightPath))
			return true;
		// Both files are read in 1024-byte blocks and compared as the remaining bytes of each
		// buffer. The result is true once both reach end of file together.
		ByteBuffer leftBuffer = ByteBuffer.allocate(1024);
		ByteBuffer rightBuffer = ByteBuffer.allocate(1024);
		try (ByteChannel leftChannel = Files.newByteChannel(leftPath, StandardOpenOption.READ);
				ByteChannel rightChannel = Files.newByteChannel(rightPath, StandardOpenOption.READ);) {
			while (true) {
				leftChannel.read(leftBuffer);
				rightChannel.read(rightBuffer);
				leftBuffer.flip();
				rightBuffer.flip();
				if (!leftBuffer.equals(rightBuffer))
					return false;
				if (!leftBuffer.hasRemaining())
					return true;
				leftBuffer.clear();
				rightBuffer.clear();
			}
		}
	}

	public static void download(URL url, Path dest) throws IOException {
		try (InputStream in = url.openStream()) {
			// Files.copy with no options throws FileAlreadyExistsException if dest already exists.
			Files.copy(in, dest);
		}
	}
}
