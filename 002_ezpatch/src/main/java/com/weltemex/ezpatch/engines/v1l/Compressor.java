/*
 * Entry point for the v1l engine. It prints the bundled help when neither file is given and
 * requires an input file. It then hands the source and destination Files to Sub.CCv1, which does
 * the conversion.
 */
package com.weltemex.ezpatch.engines.v1l;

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

public class Compressor {

    public static void compress(Arguments arguments){
        // 引数なし
        if(arguments.isEmpty()) {
            printUsage(); return;
        }

        // 引数エラーチェック
        validateArgs(arguments);

        // 圧縮処理
        Sub.CCv1(arguments.src, arguments.dest);
    }

    private static void printUsage() {
        try {
            URL url = Compressor.class.getResource("help.txt");
            Path path = FileUtil.urlToPath(url);
            byte[] bytes = Files.readAllBytes(path);
            ByteBuffer bbuf = ByteBuffer.wrap(bytes);
            CharBuffer cbuf = StandardCharsets.UTF_8.decode(bbuf);
            // The help resource is found relative to this class's package and decoded as UTF-8.
            // Any %s in it is filled with the file.encoding property.
            System.out.printf(cbuf.toString(), System.getProperty("file.encoding"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private static void validateArgs(Arguments arguments) {
        if(arguments.src == null) {
            throw new IllegalArgumentException("入力ファイルが指定されていません");
        }
    }

}
