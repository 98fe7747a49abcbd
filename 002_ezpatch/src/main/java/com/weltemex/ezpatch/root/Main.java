/*
 * Runs the command line: main hands the arguments to invoke, which may first run the update check,
 * then parses them with Args.loadFrom into a map of option name to lists of value lists. It
 * removes the engine option from that map and passes the rest to the matching engine's
 * Arguments.load and Compressor.compress. With no engine option it prints the help text instead.
 * main catches any RuntimeException from this path, prints its message (or the stack trace under
 * ezp.debug) and exits with status 1, while checkUpdates can end the JVM with status 0 before any
 * compression runs.
 */
package com.weltemex.ezpatch.root;

import com.weltemex.ezpatch.af.Aprilfools;
import com.weltemex.ezpatch.common.Args;
import com.weltemex.ezpatch.common.FileUtil;
import com.weltemex.ezpatch.engines.v2l.Arguments;
import com.weltemex.ezpatch.engines.v2l.Compressor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class Main {

    /**
     * Boolean.getBoolean is true only when the system property is set to "true", e.g.
     * -Dezp.debug=true, and it is read once when the class initialises.
     */
    public static final boolean DEBUG = Boolean.getBoolean("ezp.debug");
    public static final boolean SKIP_UPDATE = Boolean.getBoolean("ezp.updater.skip");

    public static void main(String[] args) {

        try {

            invoke(args);

        } catch (RuntimeException e) {

            // The fixed Japanese text is shown only when the exception carries no message.
            if (DEBUG) e.printStackTrace();
            else System.out.println(e.getMessage() != null ? e.getMessage() : "圧縮中にエラーが発生しました");
            System.exit(1);

        }

    }

    private static void invoke(String[] args) {

        // This runs before arguments are parsed, so even a run that only prints usage can be ended
        // by the updater launch.
        if (!SKIP_UPDATE) checkUpdates();

        final Map<String, List<List<String>>> args_loaded = Args.loadFrom(args);

        // Aprilfools.invoke sees the full map, including the engine option that is removed on the
        // next line.
        if (Aprilfools.IS_APRILFOOL) Aprilfools.invoke(args_loaded);

        // The engine option is looked up under either key and removed, so the engine's
        // Arguments.load never receives it.
        final String engine = Args.getAndRemove(args_loaded, new String[] {"e", "-engine"});

        if (engine == null) {

            printUsage();
            return;

        }

        // Every case except v3-legacy builds that engine's own Arguments from the remaining map;
        // v3-legacy passes the raw map straight to its Compressor.
        switch (engine) {

            case "v1":

                final com.weltemex.ezpatch.engines.v1.Arguments arguments_v1 = com.weltemex.ezpatch.engines.v1.Arguments.load(args_loaded);
                com.weltemex.ezpatch.engines.v1.Compressor.compress(arguments_v1);

                break;

            case "v2":

                final com.weltemex.ezpatch.engines.v2.Arguments arguments_v2 = com.weltemex.ezpatch.engines.v2.Arguments.load(args_loaded);
                com.weltemex.ezpatch.engines.v2.Compressor.compress(arguments_v2);

                break;

            case "v2-legacy":

                final Arguments arguments_v2_legacy = Arguments.load(args_loaded);
                Compressor.compress(arguments_v2_legacy);

                break;

            case "v3":

                final com.weltemex.ezpatch.engines.v3.Arguments arguments_v3 = com.weltemex.ezpatch.engines.v3.Arguments.load(args_loaded);
                com.weltemex.ezpatch.engines.v3.Compressor.compress(arguments_v3);

                break;

            case "v3-legacy":

                com.weltemex.ezpatch.engines.v3l.Compressor.compress(args_loaded);

                break;

            case "v4":

                final com.weltemex.ezpatch.engines.v4.Arguments arguments_v4 = com.weltemex.ezpatch.engines.v4.Arguments.load(args_loaded);
                com.weltemex.ezpatch.engines.v4.Compressor.compress(arguments_v4);

                break;

            case "v1-legacy":

                final com.weltemex.ezpatch.engines.v1l.Arguments arguments_v1_legacy = com.weltemex.ezpatch.engines.v1l.Arguments.load(args_loaded);
                com.weltemex.ezpatch.engines.v1l.Compressor.compress(arguments_v1_legacy);

                break;

            default:
                // main catches this, so an unknown engine name prints this message and exits with
                // status 1.
                throw new IllegalArgumentException(String.format("不明な圧縮アルゴリズム: %s", engine));

        }

        // This line is reached only when the engine's compress returns without throwing.
        System.out.println();
        System.out.println("コマンドは正常に終了しました。");

    }

    private static void checkUpdates() {

        final double classpath_version = Double.parseDouble(System.getProperty("java.class.version"));

        // Class version 55 corresponds to Java 11, so the note appears on that release and later.
        if (55 <= classpath_version) System.out.println("注: 現バージョンのJDKにはJavaFXがデフォルトで含まれていないため自動アップデートが動作しない可能性があります");

        try {

            // Probe for JavaFX; the updater needs it
            Class.forName("javafx.application.Platform").getMethod("isFxApplicationThread").invoke(null);

            // check returning true means an update is due; the updater jar is then started from
            // the working directory with the running JVM's java binary.
            if (!Updater.check()) return;

            Runtime.getRuntime().exec(new String[] {

                System.getProperty("java.home") + "/bin/java".replace("/", System.getProperty("file.separator")),
                "-jar",
                "./updater.jar"

            });

            // exec does not wait for the child, so this process exits at once and leaves the
            // updater running.
            System.exit(0);

        } catch (ReflectiveOperationException e) {

            // ClassNotFoundException from the JavaFX probe lands here, so a missing JavaFX only
            // skips updating.
            System.out.println("注: JavaFXが読み込めないため自動アップデートをスキップしました");

        } catch (MalformedURLException e) {

            if (DEBUG) e.printStackTrace();
            else System.err.println("更新中に不明なエラーが発生しました");

        } catch (IOException e) {

            if (DEBUG) e.printStackTrace();
            else System.err.println("更新中にエラーが発生しました");

        }

    }

    private static void printUsage() {

        try {

            // The resource name is resolved relative to Main's package.
            final URL url = Main.class.getResource("help.txt");
            final Path path = FileUtil.urlToPath(url);
            final byte[] bytes = Files.readAllBytes(path);
            final ByteBuffer bbuf = ByteBuffer.wrap(bytes);
            final CharBuffer cbuf = StandardCharsets.UTF_8.decode(bbuf);

            // The help text is used as a printf format with file.encoding as its argument, so a
            // literal percent sign in help.txt must be written as %%.
            System.out.printf(cbuf.toString(), System.getProperty("file.encoding"));

        } catch (IOException e) {

            // Wrapping in an unchecked exception lets main's handler report it and exit with
            // status 1.
            throw new UncheckedIOException(e);

        } catch (URISyntaxException e) {

            throw new RuntimeException(e);

        }

    }

}
