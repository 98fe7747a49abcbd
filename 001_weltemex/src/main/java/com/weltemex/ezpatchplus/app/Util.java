/*
 * Static helpers for the app: a blocking alert that returns the pressed button, an error alert
 * that carries a formatted stack trace, an identity function, and recursive deletion of a file
 * tree.
 */
package com.weltemex.ezpatchplus.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class Util {

    /**
     * アラートを表示し、閉じられるまで待機します。
     *
     * @param type タイプ
     * @param title タイトル
     * @param header ヘッダー
     * @param content 本文
     * @param buttons ボタン
     * @return 選択されたボタン
     */
    public static ButtonType alert(Alert.AlertType type, String title, String header, String content, ButtonType... buttons) {
        Alert alert = new Alert(type, content, buttons);
        alert.setTitle(title);
        alert.setHeaderText(header);

        // showAndWait blocks until the dialog closes, so getResult is read only after the user has
        // answered.
        alert.showAndWait();

        return alert.getResult();
    }

    /**
     * 例外のstacktraceを表示します。
     * @param e 例外
     */
    public static void alertStacktrace(Throwable e) {
        // The formatted trace becomes the dialog body, and the call blocks until the dialog is
        // dismissed.
        alert(Alert.AlertType.ERROR, "予期しないエラー", "予期しないエラーが発生しました", getStackTrace(e));
    }

    /**
     * Throwableのstacktraceを文字列形式にして返します。
     *
     * @param e 例外
     * @return stacktraceの文字列
     */
    public static String getStackTrace(Throwable e) {
        StringBuilder sb = new StringBuilder().append(e.toString()).append('\n');

        // The header already ends in a newline, and each frame line starts with another newline
        // plus 8 spaces, so a blank line separates the header from the frames.
        for (StackTraceElement ste : e.getStackTrace())
            sb.append("\n        ").append(ste.toString());

        return sb.toString();
    }

    /**
     * Returns its argument unchanged.
     */
    public static <T> T returnThis(T t) {
        return t;
    }

    /**
     * 指定のパスからフォルダおよびファイルを再帰的に削除します
     *
     * @param path 削除を行うパス
     * @throws IOException ファイルの操作に失敗した場合、スローされる
     */
    public static void delete(Path path) throws IOException {
        if (Files.notExists(path))
            return;

        if (Files.isDirectory(path)) {
            Path[] files;
            // The listing stream is closed before recursing, so no directory handle stays open
            // while its entries are deleted.
            try (Stream<Path> list = Files.list(path)) {
                files = list.toArray(Path[]::new);
            }
            for (int i = 0; i < files.length; i++)
                delete(files[i]);
        }

        // Runs after the children are gone, because Files.delete throws on a non-empty directory.
        Files.delete(path);
    }

}
