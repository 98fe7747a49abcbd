/*
 * Decides whether an update is due by comparing stored version files with freshly downloaded
 * remote copies, keeping its state under .work in the working directory. check first makes sure
 * updater.jar and its version and log files are present and current, then compares the
 * application's own version file. download is the shared helper: it fetches a URL into a file,
 * creating parent directories and overwriting. Versions are compared as raw bytes, so any
 * difference counts as new.
 */
package com.weltemex.ezpatch.root;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class Updater {

    public static boolean check() {

        final Path work = Paths.get(".work");

        if (Files.notExists(work)) {

            try {

                Files.createDirectory(Paths.get(".work"));
                // A failure to create the directory or set the attribute is only logged; later
                // downloads create missing directories themselves.
                Files.setAttribute(work, "dos:hidden", true);

            } catch (IOException | UnsupportedOperationException e) {

                // Only Windows file systems have the hidden attribute.
                if (Main.DEBUG) e.printStackTrace();

            }

        }

        final Path updaterJar = Paths.get("updater.jar");

        // A missing local version file is treated as a first install, so all three files are
        // fetched.
        if (Files.notExists(Paths.get(".work/updater/version"))) {

            try {

                Updater.download("https://updates.example/ezpatch/raw/main/updater.jar", updaterJar);
                Updater.download("https://updates.example/ezpatch/raw/main/lib/updater/update.log", Paths.get(".work/updater/update.log"));
                // The version file is written last, so if an earlier download fails it stays
                // absent and the next run retries all three.
                Updater.download("https://updates.example/ezpatch/raw/main/lib/updater/version", Paths.get(".work/updater/version"));

            } catch (IOException e) {

                System.out.println("[WARN] 更新ソフトのダウンロードに失敗しました");
                if (Main.DEBUG) e.printStackTrace();

                return false;

            }

        } else {

            try {

                // The remote version goes into a side file so it can be compared byte for byte
                // with the stored one.
                Updater.download("https://updates.example/ezpatch/raw/main/lib/updater/version", Paths.get(".work/updater/version_remote"));

                try {

                    if (!Arrays.equals(
                        Files.readAllBytes(Paths.get(".work/updater/version")),
                        Files.readAllBytes(Paths.get(".work/updater/version_remote"))
                    )) {

                        Updater.download("https://updates.example/ezpatch/raw/main/updater.jar", updaterJar);
                        Updater.download("https://updates.example/ezpatch/raw/main/lib/updater/update.log", Paths.get(".work/updater/update.log"));
                        // The version file is again refreshed last, so it only changes after the
                        // jar and log have been replaced.
                        Updater.download("https://updates.example/ezpatch/raw/main/lib/updater/version", Paths.get(".work/updater/version"));

                    }

                } catch (IOException e1) {

                    System.err.println("[WARN] 更新ソフトの更新中に不明なエラーが発生しました");
                    if (Main.DEBUG) e1.printStackTrace();

                }

            } catch (IOException e) {

                System.out.println("[WARN] 更新ソフトのバージョン確認に失敗しました");
                System.out.println("[WARN] 手動で最新版の有無を確認することを推奨します");
                if (Main.DEBUG) e.printStackTrace();

            }

        }

        final Path version = Paths.get(".work/ezp/version");

        // No local application version means true, so Main launches the updater.
        if (Files.notExists(version)) return true;

        try {

            Updater.download("https://updates.example/ezpatch/raw/main/lib/ezp/version", Paths.get(".work/ezp/version_remote"));

        } catch (IOException e) {

            System.out.println("[WARN] バージョン確認に失敗しました");
            System.out.println("[WARN] 手動で最新版の有無を確認することを推奨します");
            if (Main.DEBUG) e.printStackTrace();

            // false lets Main carry on with the command instead of updating.
            return false;

        }

        try {

            // Any byte difference between local and remote version files, even a trailing newline,
            // returns true.
            return !Arrays.equals(
                Files.readAllBytes(Paths.get(".work/ezp/version")),
                Files.readAllBytes(Paths.get(".work/ezp/version_remote"))
            );

        } catch (IOException e) {

            System.err.println("[WARN] 更新中に不明なエラーが発生しました");
            if (Main.DEBUG) e.printStackTrace();

            return false;

        }

    }

    /**
     * Network or write failures surface as IOException for check to handle; a malformed link
     * becomes an unchecked IllegalArgumentException that those handlers do not catch.
     */
    static void download(String link, Path out) throws IOException {

        try {

            // A bare file name such as updater.jar has no parent, so no directory is created.
            if (out.getParent() != null) Files.createDirectories(out.getParent());

            final URL url = new URL(link);
            try (InputStream in = url.openStream()) {
                // REPLACE_EXISTING lets repeated runs overwrite earlier copies; without it
                // Files.copy throws FileAlreadyExistsException.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }

        } catch (MalformedURLException e) {

            throw new IllegalArgumentException(e);

        }

    }

}
