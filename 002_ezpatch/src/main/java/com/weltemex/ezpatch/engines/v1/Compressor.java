/*
 * Turns a list of command strings into one combined command string: each command becomes a node,
 * and the node list goes to the v4 Compressor, which writes the result. The static compress method
 * first prints the help text when there are no arguments. Otherwise it validates the arguments and
 * picks one of two output paths. If the v4 NO_LIMIT flag is off or a clipboard copy is requested,
 * it builds the whole result as a String before printing or writing it. If not, it streams the
 * result straight to standard output or to the destination file.
 */
package com.weltemex.ezpatch.engines.v1;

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
    /**
     * Stored by reference; every writeResult call rebuilds the node list from its current
     * contents.
     */
    List<String> commands;

    public Compressor(List<String> commands){
        this.commands = commands;
    }

    /**
     * @return 最適化された1つの命令からなるコマンド文字列
     */
    public String getResult(){
        StringWriter sw = new StringWriter();
        try {
            // writeResult declares IOException, so it is rethrown unchecked and callers of
            // getResult need no try block.
            writeResult(sw);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return sw.toString();
    }
    /**
     * 最適化された1つの命令からなるコマンド文字列を書き込む
     * @param dest 出力先
     */
    public void writeResult(Writer dest) throws IOException{
        List<Node> list = new LinkedList<>();
        for(String command : commands){
            // Input order is kept, and every command gets the same block settings: facing DOWN,
            // IMPULSE type, and the flags false and true.
            list.add(new StandardNode(new MCCommandBlockVariant(MCCommandBlockVariant.Facing.DOWN, command, MCCommandBlockVariant.Type.IMPULSE, false, true)));
        }
        var compressor = new com.weltemex.ezpatch.engines.v4.Compressor(list);
        compressor.writeResult(dest);
    }

    public static void compress(Arguments arguments){
        // 引数なし、または空
        if(arguments == null || arguments.isEmpty()) {
            printUsage(); return;
        }

        // 引数エラーチェック
        validateArgs(arguments);

        // 圧縮処理
        Compressor compressor = new Compressor(arguments.commands);
        try {
            // A clipboard copy needs the full text in hand, so any clip option forces the
            // in-memory path even when NO_LIMIT is on.
            if(!com.weltemex.ezpatch.engines.v4.Compressor.NO_LIMIT || arguments.clip != null){
                // 結果全体を文字列として生成してから出力する
                String result = compressor.getResult();
                // With no destination the result goes to standard output; otherwise it is written
                // as one UTF-8 line, which Files.write ends with a line separator.
                if(arguments.dest == null) System.out.println(result);
                else Files.write(arguments.dest, Collections.singleton(result), StandardCharsets.UTF_8);
                // クリップボードへのコピー
                if(arguments.clip != null) {
                    switch (arguments.clip) {
                        case RESULT: Clipboards.copy(result); break;
                        // dest is non-null here because validateArgs rejects the FILE option when
                        // no destination is given.
                        case FILE:   Clipboards.copy(arguments.dest.toFile()); break;
                    }
                }
            } else {
                // 出力先へ直接書き込む
                if(arguments.dest == null){
                    if(Main.DEBUG) {
                        compressor.writeResult(new AutoFlashPrintStreamWriter(System.out, Charset.defaultCharset()));
                    }
                    else {
                        PrintWriter out = new PrintWriter(System.out);
                        compressor.writeResult(out);
                        // PrintWriter buffers its output, so it is flushed rather than closed;
                        // closing it would also close System.out.
                        out.flush();
                    }
                }
                else {
                    // Opened with default options, so the file is created or truncated; an
                    // existing file only reaches this point when --replace was given. Closing the
                    // writer flushes it.
                    try (Writer out = Files.newBufferedWriter(arguments.dest, StandardCharsets.UTF_8)) {
                        compressor.writeResult(out);
                    }
                }
            }

        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }

    private static void printUsage() {
        try {
            URL url = Compressor.class.getResource("help.txt");
            Path path = FileUtil.urlToPath(url);
            byte[] bytes = Files.readAllBytes(path);
            ByteBuffer bbuf = ByteBuffer.wrap(bytes);
            CharBuffer cbuf = StandardCharsets.UTF_8.decode(bbuf);
            // The help text is used as a printf format with the file.encoding property as its
            // argument, so it may contain a %s, and a literal percent sign must be written as %%.
            System.out.printf(cbuf.toString(), System.getProperty("file.encoding"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The checks run in order, and the first one that fails throws. Example: with no destination
     * and --replace set, the call fails on the third check.
     */
    private static void validateArgs(Arguments arguments) {
        if(arguments.commands == null || arguments.commands.isEmpty()) {
            throw new IllegalArgumentException("入力ファイルが指定されていないか空です");
        }
        if(arguments.dest == null && arguments.clip == Clipboards.ClipOption.FILE) {
            throw new IllegalArgumentException("clipオプションのパラメーターが不正です");
        }
        if(arguments.dest == null && arguments.replace){
            throw new IllegalArgumentException("--replace オプションは出力先がファイルの場合のみ有効です");
        }
        if(arguments.dest != null && !arguments.replace && Files.exists(arguments.dest)){
            // Without --replace an existing output file is never overwritten; the failure is
            // reported as an UncheckedIOException wrapping FileAlreadyExistsException.
            throw new UncheckedIOException("出力先にはファイルが既に存在します", new FileAlreadyExistsException(arguments.dest.toString()));
        }
    }

}
