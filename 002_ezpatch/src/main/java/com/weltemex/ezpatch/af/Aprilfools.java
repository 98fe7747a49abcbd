/*
 * Runs a joke package chosen on the command line and reports whether joke mode is on. invoke takes
 * the engine name out of the parsed argument map. For a known year name, loadPackage fetches that
 * year's jar once into .work/af, finds its first class implementing JokePackage, and passes it the
 * remaining arguments. Failures are rethrown as one RuntimeException, with the per-entry scan
 * errors attached as suppressed exceptions.
 */
package com.weltemex.ezpatch.af;

import com.weltemex.ezpatch.common.Args;
import com.weltemex.ezpatch.common.FileUtil;
import com.weltemex.ezpatch.root.Main;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Aprilfools {

	/**
	 * True when debug mode and the system property ezp.af.active are both on, or when the
	 * default-zone date formats as 04/01. It is computed once at class initialisation, so the
	 * value stays fixed for the life of the process.
	 */
	public static final boolean IS_APRILFOOL = (Main.DEBUG && Boolean.getBoolean("ezp.af.active"))
			|| new SimpleDateFormat("MM/dd").format(new Date()).equals("04/01");

	public Aprilfools() {
		throw new UnsupportedOperationException();
	}

	public static void invoke(Map<String, List<List<String>>> args) {
		// Matches "-af x" or "--aprilfools x", because Args strips one leading sign from option
		// names. Both keys are removed so later handlers never see them. A repeated option, or a
		// value count other than one, throws IllegalArgumentException.
		String engine = Args.getAndRemove(args, new String[] { "af", "-aprilfools" });
		if (engine == null) {
			System.out.println("[Tips] ZXpwYXRjaC5qYXIgLWFmIGhlbHA=");
			return;
		}
		switch (engine) {
		case "disable":
			return;
		case "help":
			printUsage();
			System.exit(0);
		// The year name is also the cache file name under .work/af.
		case "2021":
			loadPackage("2021", "https://raw.githubusercontent.com/sample-dev/ezpatch/main/lib/af/af2021.jar", args);
			break;
		case "2023":
			loadPackage("2023", "https://raw.githubusercontent.com/sample-dev/ezpatch/main/lib/af/af2023.jar", args);
			break;
		default:
			System.out.println("貴方の探し物はここには存在しません");
			break;
		}
	}

	private static void printUsage() {
		try {
			URL url = Aprilfools.class.getResource("help.txt");
			Path path = FileUtil.urlToPath(url);
			byte[] bytes = Files.readAllBytes(path);
			ByteBuffer bbuf = ByteBuffer.wrap(bytes);
			CharBuffer text = StandardCharsets.UTF_8.decode(bbuf);
			// help.txt is used as a printf format whose only argument is the platform
			// file.encoding, so any literal percent sign in it must be written as %%.
			System.out.printf(text.toString(), System.getProperty("file.encoding"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	private static void loadPackage(String name, String url, Map<String, List<List<String>>> args) {
		Set<Throwable> suppressed = new HashSet<>();
		Exception cause = null;
		try {
			URL downloadUrl = new URL(url);
			Path root = Paths.get(".work/af");
			Files.createDirectories(root);
			Path target = Paths.get(root.toString() + "/" + name);
			// The jar is downloaded only when no file exists there; later runs reuse the existing
			// file as is.
			if (Files.notExists(target))
				FileUtil.download(downloadUrl, target);
			try (JarFile jar = new JarFile(target.toFile())) {
				// The loader's parent is the system class loader, so JokePackage resolves to the
				// same interface as here and the isAssignableFrom check can match.
				URLClassLoader loader = new URLClassLoader(new URL[] { target.toUri().toURL() });
				Enumeration<JarEntry> entries = jar.entries();
				JokePackage instance = null;
				while (entries.hasMoreElements()) {
					try {
						JarEntry entry = entries.nextElement();
						if (entry.isDirectory())
							continue;

						String className = entry.toString();
						if (!className.toLowerCase().endsWith(".class"))
							continue;
						className = className.replace('/', '.');
						// Example: the entry com/x/Joke.class becomes com.x.Joke by swapping
						// slashes for dots and dropping the six-character suffix.
						className = className.substring(0, className.length() - 6);
						Class<?> clazz = loader.loadClass(className);
						if (!JokePackage.class.isAssignableFrom(clazz))
							continue;

						instance = (JokePackage) clazz.getConstructor().newInstance();
						break;
					} catch (Exception e) {
						// An entry that fails to load or construct is recorded, and the scan moves
						// on to the next entry.
						suppressed.add(e);
					}
				}
				// a missing package surfaces here as a wrapped NullPointerException
				try {
					instance.invoke(args);
				} catch (Exception e) {
					// Wrapping separates an error thrown inside the package from loading errors in
					// the final exception's cause chain.
					throw new InvocationTargetException(e);
				}
			}
		} catch (Exception e) {
			cause = e;
		} finally {
			if (cause != null) {
				RuntimeException thrown = new RuntimeException("インスタンスの取得・実行に失敗しました", cause);
				for (Throwable throwable : suppressed) {
					thrown.addSuppressed(throwable);
				}
				throw thrown;
			}
		}
	}
}
