/*
 * Builds an input and output File from an option map that holds, for each option name, a list of
 * occurrences, each of which is a list of values. Only the options "i" and "o" are accepted, each
 * with exactly one value. A null name or any other name throws IllegalArgumentException.
 */
package com.weltemex.ezpatch.engines.v1l;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Arguments {
    File                    src;
    File                    dest;

    private Arguments(){}

    /**
     * True only when neither file was set; an empty option map yields this state.
     */
    boolean isEmpty(){
        if(src      == null &&
           dest     == null
        ) return true;
        else return false;
    }

    public static Arguments load(Map<String, List<List<String>>> args){
        Arguments result = new Arguments();

        for(var opt : args.entrySet()){
            String option = opt.getKey();
            var list = opt.getValue();

            if(option == null){
                throw new IllegalArgumentException("不明な引数: " + list);
            }

            switch (option) {
                case "i" -> {  // 入力ファイル
                    if(result.src != null) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    // One entry per occurrence is expected, so both zero entries and a repeated
                    // option are rejected here.
                    if(list.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    var values = list.get(0);
                    // Example: "-i a b" gives values [a, b], which has size 2 and is refused as
                    // too many arguments.
                    if(values.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));

                    // Only the File object is created; whether the path exists is not checked
                    // here.
                    result.src = new File(values.get(0));
                }
                case "o" -> {  // 出力ファイル
                    if(result.dest != null) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    if(list.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    var values = list.get(0);
                    if(values.size() != 1) throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));

                    result.dest = new File(values.get(0));
                }
                default -> throw new IllegalArgumentException(String.format("不明な引数: %s", option));
            }
        }

        return result;
    }
}
