/*
 * Parses an option map into the settings for the v2 engine: command lines, destination path,
 * replace flag, compression factor and clipboard mode. Each option has a short name and one or
 * more long names, and may appear only once. The input file is read during parsing, so commands
 * holds the filtered lines, not a path. Bad options or values throw IllegalArgumentException, and
 * a read failure throws UncheckedIOException.
 */
package com.weltemex.ezpatch.engines.v2;

import com.weltemex.ezpatch.common.Clipboards;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Arguments {
    List<String>            commands;
    Path                    dest;
    boolean                 replace;
    /**
     * 0 doubles as "not given", so an explicit factor of 0 looks the same as no -f option to both
     * the duplicate check and isEmpty.
     */
    int                     comp_factor;
    Clipboards.ClipOption   clip;

    private Arguments(){}

    /**
     * replace is not consulted, so arguments that contain only -r still count as empty.
     */
    boolean isEmpty(){
        if(commands     == null &&
           dest         == null &&
           clip         == null &&
           comp_factor  == 0
        ) return true;
        else return false;
    }

    public static Arguments load(Map<String, List<List<String>>> args){
        Arguments result = new Arguments();

        for(var opt : args.entrySet()){
            var optionName  = opt.getKey();
            var list        = opt.getValue();

            if(optionName == null){
                throw new IllegalArgumentException("不明な引数: " + list);
            }

            switch (optionName) {
                case "i", "-src" -> {  // 入力ファイル
                    // commands is non-null once a file was read, even if no lines survive
                    // filtering.
                    if(result.commands != null) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", optionName));
                    if(list.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", optionName));
                    var values = list.get(0);
                    if(values.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", optionName));

                    try {
                        Path path = Paths.get(values.get(0));
                        // The file is read at once, so a missing or unreadable input fails during
                        // parsing, before any other option is processed.
                        result.commands = loadFile(path);
                    } catch (InvalidPathException e){
                        throw new IllegalArgumentException(String.format("ファイル名に誤りがあります: %s", values.get(0)), e);
                    } catch (IOException e){
                        throw new UncheckedIOException("ファイルの読み取り中にエラーが発生しました", e);
                    }
                }
                case "o",  "-dest" -> {  // 出力ファイル
                    if(result.dest != null) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", optionName));
                    if(list.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", optionName));
                    var values = list.get(0);
                    if(values.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", optionName));
                    try {
                        result.dest = Paths.get(values.get(0));
                    } catch (InvalidPathException e){
                        throw new IllegalArgumentException(String.format("ファイル名に誤りがあります: %s", values.get(0)), e);
                    }
                }
                case "r",  "-replace" -> {
                    if(result.replace) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", optionName));
                    if(list.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", optionName));
                    var values = list.get(0);
                    // -r is a flag: it must occur once with an empty value list, and any value
                    // such as "-r yes" is refused.
                    if(values.size() != 0) throw new IllegalArgumentException(String.format("%s: このオプションに引数は指定できません", optionName));
                    result.replace = true;
                }
                case "f",  "-factor", "-comp-factor" -> {  // 圧縮時の圧縮係数
                    if(result.comp_factor != 0) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", optionName));
                    if(list.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", optionName));
                    var values = list.get(0);
                    if(values.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", optionName));
                    try {
                        // parseInt accepts any int, including negatives; no range is checked here.
                        // Example: "-f x" fails with the number-required message.
                        result.comp_factor = Integer.parseInt(values.get(0));
                    } catch (NumberFormatException e){
                        throw new IllegalArgumentException(String.format("数値が必要です: %s", values.get(0)), e);
                    }
                }
                case "c", "-clip", "-clipboard" -> {  // クリップボードへのコピー
                    if(result.clip != null) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", optionName));
                    if(list.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", optionName));
                    var values = list.get(0);
                    if(values.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", optionName));
                    try {
                        // The value is upper-cased with the default locale before the enum lookup.
                        // Example: "result" becomes RESULT.
                        result.clip = Clipboards.ClipOption.valueOf(values.get(0).toUpperCase());
                    } catch (IllegalArgumentException e){
                        // The lookup failure is replaced by a message that lists every valid
                        // ClipOption name.
                        throw new IllegalArgumentException(String.format("%s: 無効なオプションです。%s のいずれかである必要があります。", values.get(0), Arrays.toString(Clipboards.ClipOption.values())));
                    }
                }
                default -> throw new IllegalArgumentException(String.format("不明な引数: %s", optionName));
            }
        }

        return result;
    }

    private static List<String> loadFile(Path path) throws IOException {
        // Files.lines decodes UTF-8, and try-with-resources closes the file after collecting.
        // Empty lines are dropped first, so charAt(0) never sees an empty string. Example: the
        // lines "say hi", "", "#x", "@y" yield only "say hi"; a line with leading spaces before #
        // is kept.
        try (Stream<String> lines = Files.lines(path)) {
            return lines
                    .filter(s -> !s.isEmpty())
                    .filter(s -> s.charAt(0) != '@')  // @ で始まる行は除外する
                    .filter(s -> s.charAt(0) != '#')
                    .collect(Collectors.toList());
        }
    }
}
