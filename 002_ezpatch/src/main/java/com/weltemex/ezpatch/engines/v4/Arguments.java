/*
 * Turns parsed command-line options into a configuration of input functions, an output path, a
 * clipboard mode, a main function name and a replace flag. load walks the option map; for the
 * input option it reads each file line by line with loadFile into one shared map from function
 * name to node list. Reference lines become UnresolvedNode placeholders. Once all files are read,
 * resolveRef runs checkRef to reject undefined or circular references, then rewrites each function
 * so its placeholders become reference blocks or inlined node lists.
 */
package com.weltemex.ezpatch.engines.v4;

import com.weltemex.ezpatch.common.Clipboards;
import com.weltemex.ezpatch.common.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import net.querz.nbt.io.ParseException;
import net.querz.nbt.io.SNBTParser;
import net.querz.nbt.tag.CompoundTag;

public class Arguments {
    /**
     * Maps a function name to its node list and is filled by loadFile across every input file.
     * After load, resolveRef has replaced every placeholder node in each list.
     */
    Map<String, List<Node>> functions = new HashMap<>();
    /**
     * Set from the -main option and stored as given; nothing here checks that it is a key of
     * functions.
     */
    String target;
    Clipboards.ClipOption clip;
    Path dest;
    /**
     * Set only by the replace option. isEmpty does not look at it, so that option alone makes load
     * return null.
     */
    boolean replace;

    /**
     * Placeholder for a line that names another function by target. Both Node methods throw
     * UnsupportedOperationException, so none may be left when nodes are turned into NBT or block
     * data; resolveRef replaces all of them inside load.
     */
    private abstract static class UnresolvedNode implements Node {
        String target;

        /**
         * Made from an R line. It keeps the command block flags and coordinates so that resolveRef
         * can build a ReferenceBlock over the target function's node list.
         */
        private static class UnresolvedBlockNode extends UnresolvedNode {
            String coordinates;
            MCCommandBlockVariant.Facing facing;
            MCCommandBlockVariant.Type type;
            boolean conditional;
            boolean auto;

            public UnresolvedBlockNode(MCCommandBlockVariant.Facing facing, String target, String coordinates, MCCommandBlockVariant.Type type, boolean conditional, boolean auto) {
                super(target);
                this.coordinates = coordinates;
                this.facing = facing;
                this.type = type;
                this.conditional = conditional;
                this.auto = auto;
            }
        }

        /**
         * Made from a P line. resolveRef replaces it with all nodes of the target function,
         * inlined in place.
         */
        private static class UnresolvedEntityNode extends UnresolvedNode {
            public UnresolvedEntityNode(String target) {
                super(target);
            }
        }

        protected UnresolvedNode(String target) {
            this.target = target;
        }

        @Override
        public CompoundTag toNBT() {
            throw new UnsupportedOperationException();
        }

        @Override
        public MCBlock getBlockData() {
            throw new UnsupportedOperationException();
        }
    }

    private Arguments() {
    }

    /**
     * True only when none of target, dest, clip or functions has been set.
     */
    boolean isEmpty() {
        if (target == null && dest == null && clip == null && functions.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each key is an option spelling, and each value holds one inner list of values per
     * occurrence, so list.size() counts repetitions. Throws IllegalArgumentException on unknown,
     * repeated or wrongly sized options.
     */
    public static Arguments load(Map<String, List<List<String>>> args) {
        Arguments result = new Arguments();
        for (Map.Entry<String, List<List<String>>> entry : args.entrySet()) {
            List<List<String>> list = entry.getValue();
            String option = entry.getKey();
            if (option == null) {
                throw new IllegalArgumentException("不明な引数: " + list);
            }
            switch (option) {
                case "-src":
                case "i":
                    // Both checks reject a repeat. The first catches a second spelling, such as
                    // -src after i has already filled functions; the second catches a repeat under
                    // the same key.
                    if (!result.functions.isEmpty()) {
                        throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    }
                    if (list.size() != 1) {
                        throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    }
                    List<String> values = list.get(0);
                    if (values.isEmpty()) {
                        throw new IllegalArgumentException(String.format("%s: 入力ファイルを指定してください", option));
                    }
                    // All files feed the same map, so a function name defined in two files is a
                    // duplicate-declaration error. References are resolved only after every file
                    // is read, so a file may refer to functions defined in a later one.
                    for(String pathstr: values) {
                        try {
                            Path path = Paths.get(pathstr);
                            loadFile(path, result.functions);
                        } catch (InvalidPathException e) {
                            throw new IllegalArgumentException(String.format("ファイル名に誤りがあります: %s", pathstr), e);
                        } catch (IOException e) {
                            throw new UncheckedIOException("ファイルの読み取り中にエラーが発生しました", e);
                        }
                    }
                    // Runs once, after all files are read. It throws on an undefined or circular
                    // reference.
                    resolveRef(result.functions);
                    break;
                case "-dest":
                case "o":
                    if (result.dest != null) {
                        throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    }
                    if (list.size() != 1) {
                        throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    }
                    values = list.get(0);
                    if (values.size() != 1) {
                        throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
                    }
                    try {
                        result.dest = Paths.get(values.get(0));
                    } catch (InvalidPathException e) {
                        throw new IllegalArgumentException(String.format("ファイル名に誤りがあります: %s", values.get(0)), e);
                    }
                    break;
                case "-clip":
                case "c":
                case "-clipboard":
                    if (result.clip != null) {
                        throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    }
                    if (list.size() != 1) {
                        throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    }
                    values = list.get(0);
                    if (values.size() != 1) {
                        throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
                    }
                    try {
                        // Matching ignores case because the value is upper-cased before valueOf.
                        // An unknown name yields an error that lists all ClipOption values.
                        result.clip = Clipboards.ClipOption.valueOf(values.get(0).toUpperCase());
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException(String.format("%s: 無効なオプションです。%s のいずれかである必要があります。", values.get(0), Arrays.toString(Clipboards.ClipOption.values())));
                    }
                    break;
                // The name is stored as is; nothing here checks it against the loaded functions.
                case "-main":
                    if (list.size() != 1) {
                        throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    }
                    values = list.get(0);
                    if (values.size() != 1) {
                        throw new IllegalArgumentException(String.format("%s: 引数が多すぎます", option));
                    }
                    result.target = values.get(0);
                    break;
                case "r":
                case "-replace":
                    if (result.replace) {
                        throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    }
                    if (list.size() != 1) {
                        throw new IllegalArgumentException(String.format("%s: 引数は一度のみ指定できます", option));
                    }
                    values = list.get(0);
                    // The option is a flag, so its single occurrence must carry no values.
                    if (values.size() != 0) {
                        throw new IllegalArgumentException(String.format("%s: このオプションに引数は指定できません", option));
                    }
                    result.replace = true;
                    break;
                default:
                    throw new IllegalArgumentException(String.format("不明な引数: %s", option));
            }
        }
        // Callers get either null or a result with at least one of target, dest, clip or functions
        // set.
        if (result.isEmpty()) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Reads one source file into functions. The first character of each line picks its kind: $
     * starts a function, B is a plain block, C a command block, P an inline function reference, R
     * a reference block and # a comment. Nodes gather in buffer and are stored under the current
     * function name when the next $ line or the end of the file is reached.
     */
    private static void loadFile(Path path, Map<String, List<Node>> functions) throws IOException {
        // The charset is detected per file by FileUtil, so input files may differ in encoding.
        Charset charset = FileUtil.detectCharset(path);
        try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
            // Each file starts in main, so the lines before its first $ line belong to main.
            String function = "main";
            List<Node> buffer = new LinkedList<>();
            int ln = 0;
            while (true) {
                // ln is incremented before readLine, so it holds the 1-based number of the line
                // just read. After the last line it is one past the line count, and that is the
                // number the end-of-file duplicate error reports.
                ++ln;
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                // an empty line switches back to the main function
                if (line.isEmpty()) {
                    // A blank line while main already holds nodes stores main. If main later gets
                    // more nodes, the store at the end of the file finds main present and reports
                    // a duplicate.
                    line = "$main";
                }
                switch (line.charAt(0)) {
                    case '$':
                        // A function is stored when it closes unless it is main with no nodes. A
                        // named function is stored even if it is empty; for example, $a followed
                        // directly by $b stores a as an empty list.
                        if (!function.equals("main") || !buffer.isEmpty()) {
                            if (functions.containsKey(function)) {
                                throw new IllegalFileFormatException(String.format("関数の重複宣言: %s (行 %s)", function, ln));
                            } else {
                                functions.put(function, buffer);
                            }
                        }
                        // The rest of the line is the name, taken verbatim, including any spaces.
                        function = line.substring(1);
                        buffer = new LinkedList<>();
                        break;
                    case 'B':
                        // Block lines need B plus five spaces. The text after column 6 is split on
                        // its first two spaces into id, damage value and NBT, so the NBT part may
                        // itself contain spaces. B     wool 14 {a:1} gives id wool, meta 14 and
                        // tag {a:1}; B     stone gives meta 0 and no tag.
                        if (!line.startsWith("B     ")) {
                            throw new IllegalFileFormatException(String.format("ブロック行のフォーマットに誤りがあります (行 %s)", ln));
                        }
                        // A trailing space after the id leaves an empty second part. That part
                        // fails parseInt and is reported as a bad damage value.
                        String[] block = line.substring(6).split(" ", 3);
                        String id = block[0];
                        if (id.isEmpty()) {
                            throw new IllegalFileFormatException(String.format("ブロック名が空です (行 %s)", ln));
                        }
                        int meta;
                        try {
                            meta = block.length < 2 ? 0 : Integer.parseInt(block[1]);
                        } catch (NumberFormatException e) {
                            throw new IllegalFileFormatException(String.format("%s: ダメージ値は整数である必要があります (行 %s)", block[1], ln));
                        }
                        String nbt = block.length < 3 ? null : block[2];
                        CompoundTag tag = null;
                        if (nbt != null) {
                            try {
                                // Any SNBT value parses, but only a compound is accepted. Another
                                // tag type fails the cast and gets its own message, separate from
                                // a syntax error.
                                tag = (CompoundTag) new SNBTParser(nbt).parse();
                            } catch (ParseException e) {
                                throw new IllegalFileFormatException(String.format("NBTの読み取りに失敗しました: %s (行 %s)", nbt, ln));
                            } catch (ClassCastException e) {
                                throw new IllegalFileFormatException(String.format("データタグはCompoundTagである必要があります (行 %s)", ln));
                            }
                        }
                        buffer.add(new StandardNode(new StandardMCBlock(id, meta, tag)));
                        break;
                    case 'C':
                        // The length check keeps charAt(1) to charAt(4) and substring(6) in range.
                        // A line of exactly six characters gives an empty command.
                        if (line.length() < 6) {
                            throw new IllegalFileFormatException(String.format("コマンド行のフォーマットに誤りがあります (行 %s)", ln));
                        }
                        // Columns 1 to 4 hold the facing, type, conditional and auto flags,
                        // decoded through the maps below, where a space means the default. Column
                        // 5 is skipped and the command starts at column 6. CNCUA say hi gives
                        // NORTH, CHAIN, unconditional and auto, with command say hi.
                        MCCommandBlockVariant.Facing facing = F_MAP.get(line.charAt(1));
                        MCCommandBlockVariant.Type type = T_MAP.get(line.charAt(2));
                        Boolean conditional = C_MAP.get(line.charAt(3));
                        Boolean auto = A_MAP.get(line.charAt(4));
                        String command = line.substring(6);
                        // The flags are checked in column order, so only the first bad column is
                        // reported.
                        if (facing == null) {
                            throw new IllegalFileFormatException(String.format("向き %s は不正です。[ DUNSWE]のいずれかである必要があります (行 %s)", line.charAt(1), ln));
                        } else if (type == null) {
                            throw new IllegalFileFormatException(String.format("種類 %s は不正です。[ ICR]のいずれかである必要があります (行 %s)", line.charAt(2), ln));
                        } else if (conditional == null) {
                            throw new IllegalFileFormatException(String.format("分岐条件 %s は不正です。[ UC]のいずれかである必要があります (行 %s)", line.charAt(3), ln));
                        } else if (auto == null) {
                            throw new IllegalFileFormatException(String.format("実行条件 %s は不正です。[ AN]のいずれかである必要があります (行 %s)", line.charAt(4), ln));
                        }
                        // The third argument labels the node with the file name and line number.
                        buffer.add(new StandardNode(
                                new MCCommandBlockVariant(
                                        facing,
                                        command,
                                        String.format("ファイル %s - %s 行目", path.getFileName(), ln),
                                        type,
                                        conditional,
                                        auto
                                )
                        ));
                        break;
                    case 'P':
                        // An inline reference line must read P, five spaces, then $ and the
                        // function name, as in P     $setup. Everything after the $ is the name.
                        if (!line.startsWith("P     ")) {
                            throw new IllegalFileFormatException(String.format("エンティティ参照行のフォーマットに誤りがあります (行 %s)", ln));
                        }
                        if (line.length() < 7 || line.charAt(6) != '$') {
                            throw new IllegalFileFormatException(String.format("関数名は $ から始まる必要があります (行 %s)", ln));
                        }
                        String fn_name = line.substring(7);
                        buffer.add(new UnresolvedNode.UnresolvedEntityNode(fn_name));
                        break;
                    case 'R':
                        if (line.length() < 6) {
                            throw new IllegalFileFormatException(String.format("参照行のフォーマットに誤りがあります (行 %s)", ln));
                        }
                        // Reference lines share the flag columns of C lines. After column 6, the
                        // text up to the first $ is the coordinates and the rest is the function
                        // name. R     ~1 ~ ~$foo gives coordinates ~1 ~ ~ and target foo, with all
                        // flags at their space defaults: DOWN, IMPULSE, unconditional and not
                        // auto.
                        facing = F_MAP.get(line.charAt(1));
                        type = T_MAP.get(line.charAt(2));
                        conditional = C_MAP.get(line.charAt(3));
                        auto = A_MAP.get(line.charAt(4));
                        // args[0]: coordinates, args[1]: referenced function name
                        String[] args = new String[2];
                        String substr = line.substring(6);
                        // The split is at the first $, so any later $ characters stay in the
                        // function name.
                        int index = substr.indexOf('$');
                        if (index == -1) {
                            throw new IllegalFileFormatException(String.format("関数名は $ から始まる必要があります (行 %s)", ln));
                        } else {
                            args[0] = substr.substring(0, index);
                            args[1] = substr.substring(index + 1);
                        }

                        if (facing == null) {
                            throw new IllegalFileFormatException(String.format("向き %s は不正です。[ DUNSWE]のいずれかである必要があります (行 %s)", line.charAt(1), ln));
                        } else if (type == null) {
                            throw new IllegalFileFormatException(String.format("種類 %s は不正です。[ ICR]のいずれかである必要があります (行 %s)", line.charAt(2), ln));
                        } else if (conditional == null) {
                            throw new IllegalFileFormatException(String.format("分岐条件 %s は不正です。[ UC]のいずれかである必要があります (行 %s)", line.charAt(3), ln));
                        } else if (auto == null) {
                            throw new IllegalFileFormatException(String.format("実行条件 %s は不正です。[ AN]のいずれかである必要があります (行 %s)", line.charAt(4), ln));
                        }
                        // With nothing before the $, the coordinates default to ~ ~1 ~.
                        if (args[0].isEmpty()) {
                            args[0] = "~ ~1 ~";
                        }
                        buffer.add(
                                new UnresolvedNode.UnresolvedBlockNode(
                                        facing,
                                        args[1],
                                        args[0],
                                        type,
                                        conditional,
                                        auto
                                )
                        );
                        break;
                    case '#':
                        break;
                    default:
                        throw new IllegalFileFormatException(String.format("不正な文字: %s (行 %s)", line.charAt(0), ln));
                }
            }
            // Stores the last open function by the same rule as a $ line.
            if (!function.equals("main") || !buffer.isEmpty()) {
                if (functions.containsKey(function)) {
                    throw new IllegalFileFormatException(String.format("関数の重複宣言: %s (行 %s)", function, ln));
                } else {
                    functions.put(function, buffer);
                }
            }
        }
    }

    /**
     * Replaces every placeholder in every function, writing the new lists back into the given map.
     * It relies on checkRef to guarantee that every reference is defined and that there are no
     * cycles.
     */
    private static void resolveRef(Map<String, List<Node>> functions) {
        checkRef(functions);
        Map<String, Set<String>> references = new HashMap<>();

        // Collects, for each function, the distinct names its placeholders target.
        for (Map.Entry<String, List<Node>> entry : functions.entrySet()) {
            Set<String> reference = new HashSet<>();
            for (Node node : entry.getValue()) {
                if (!(node instanceof UnresolvedNode)) {
                    continue;
                }
                UnresolvedNode casted = (UnresolvedNode) node;
                reference.add(casted.target);
            }
            references.put(entry.getKey(), reference);
        }

        // depth-first: referenced functions are resolved before the functions that use them
        Set<String> expanded = new HashSet<>();
        Set<String> resolved = new HashSet<>();
        Stack<String> task = new Stack<>();
        // Every function is seeded, so each one is resolved even if nothing refers to it. A name
        // can sit on the stack more than once; later copies are simply popped.
        task.addAll(functions.keySet());

        // For example, main holds P $a, a holds R $b, and b holds only C lines. Visiting main
        // pushes a, and a pushes b. b resolves unchanged, then a gets a ReferenceBlock over b's
        // list, and then main receives a's resolved nodes inline.
        while (!task.empty()) {
            String function = task.peek();
            // The first visit pushes the targets above the function, so they resolve before it is
            // seen again. With no cycles, a function still waiting lower on the stack is never a
            // target of one above it, so every target looked up during resolution is already
            // final.
            if (!expanded.contains(function)) {
                task.addAll(references.get(function));
                expanded.add(function);
            } else if (!resolved.contains(function)) {
                if (references.containsKey(function)) {
                    List<Node> result = new LinkedList<>();
                    for (Node node : functions.get(function)) {
                        if (node instanceof UnresolvedNode) {
                            if (node instanceof UnresolvedNode.UnresolvedBlockNode) {
                                UnresolvedNode.UnresolvedBlockNode casted = (UnresolvedNode.UnresolvedBlockNode) node;
                                // The ReferenceBlock gets the target's list as it is stored in
                                // functions at this point.
                                result.add(new StandardNode(new ReferenceBlock(casted.facing, functions.get(casted.target), casted.coordinates, casted.type, casted.conditional, casted.auto)));
                            } else {
                                UnresolvedNode.UnresolvedEntityNode casted = (UnresolvedNode.UnresolvedEntityNode) node;
                                // Inlining adds the target's nodes rather than its list, so the
                                // target keeps its own list.
                                result.addAll(functions.get(casted.target));
                            }
                        } else {
                            result.add(node);
                        }
                    }
                    functions.put(function, result);
                }
                resolved.add(function);
            } else {
                // Third visit: the function is already resolved, so its entry is dropped.
                task.pop();
            }
        }
    }

    /**
     * Throws ReferenceException if any placeholder names a function missing from the map, or if
     * the references form a cycle. The exception escapes load unchecked, since neither resolveRef
     * nor load declares it. The map is only read here; a LinkedHashMap argument is first copied
     * into a HashMap.
     */
    private static void checkRef(Map<String, List<Node>> functions) throws ReferenceException {
        if (functions instanceof LinkedHashMap) {
            functions = new HashMap<>(functions);
        }
        Map<String, Set<String>> references = new HashMap<>();
        for (Map.Entry<String, List<Node>> entry : functions.entrySet()) {
            Set<String> reference = new HashSet<>();
            for (Node node : entry.getValue()) {
                if (!(node instanceof UnresolvedNode)) {
                    continue;
                }
                UnresolvedNode casted = (UnresolvedNode) node;
                if (!functions.containsKey(casted.target)) {
                    throw new ReferenceException(String.format("Undefined reference to %s", casted.target));
                } else {
                    reference.add(casted.target);
                }
            }
            references.put(entry.getKey(), reference);
        }
        // Lists let each function's targets be walked by position, which the counter on each stack
        // entry needs.
        Map<String, List<String>> ref_list = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : references.entrySet()) {
            ref_list.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        // iterative depth-first search; "referred" holds the functions on the current path
        Set<String> referred = new HashSet<>();
        // Each stack entry pairs a function with the position of the next target to visit.
        // verified holds functions whose whole subtree was found free of cycles, so they are not
        // walked again.
        Stack<Map.Entry<String, AtomicInteger>> stack = new Stack<>();
        Set<String> verified = new HashSet<>();
        for (String key: references.keySet()) {
            if(verified.contains(key)) continue;
            stack.add(Entries.of(key, new AtomicInteger()));
            referred.add(key);
            while (!stack.isEmpty()) {
                Map.Entry<String, AtomicInteger> entry = stack.peek();
                AtomicInteger index = entry.getValue();
                List<String> ptrs = ref_list.get(entry.getKey());
                // Once all its targets have been visited, the function leaves the current path and
                // is marked verified.
                if (ptrs.size() <= index.get()) {
                    verified.add(entry.getKey());
                    stack.pop();
                    referred.remove(entry.getKey());
                } else {
                    String target = ptrs.get(index.get());
                    // A target on the current path closes a cycle. The message lists the stack
                    // from that target upward: a path a, b, c with c referring to a gives
                    // a->b->c->a, and a function naming itself gives a->a.
                    if (referred.contains(target)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Circular reference detected: ");
                        boolean found = false;
                        // Stack iterates from bottom to top, the order in which the path was
                        // entered.
                        for (Map.Entry<String, AtomicInteger> next : stack) {
                            String trace = next.getKey();
                            if (found || trace.equals(target)) {
                                found = true;
                                sb.append(trace).append("->");
                            }
                        }
                        sb.append(target);
                        throw new ReferenceException(sb.toString());
                    } else {
                        // Verified targets are skipped, but the index still advances, so the
                        // parent resumes at its next target once a pushed child is popped.
                        if (!verified.contains(target)) {
                            stack.add(
                                    Entries.of(target, new AtomicInteger())
                            );
                            referred.add(target);
                        }
                        index.getAndIncrement();
                    }
                }
            }
        }
    }

    /**
     * Facing column: a space or D is DOWN, and U, N, S, W or E give the other five directions.
     */
    private final static Map<Character, MCCommandBlockVariant.Facing> F_MAP;

    static {
        Map<Character, MCCommandBlockVariant.Facing> facingMap = new HashMap<>();
        facingMap.put(' ', MCCommandBlockVariant.Facing.DOWN);
        facingMap.put('D', MCCommandBlockVariant.Facing.DOWN);
        facingMap.put('U', MCCommandBlockVariant.Facing.UP);
        facingMap.put('N', MCCommandBlockVariant.Facing.NORTH);
        facingMap.put('S', MCCommandBlockVariant.Facing.SOUTH);
        facingMap.put('W', MCCommandBlockVariant.Facing.WEST);
        facingMap.put('E', MCCommandBlockVariant.Facing.EAST);
        F_MAP = Collections.unmodifiableMap(facingMap);
    }

    private static final Map<Character, MCCommandBlockVariant.Type> T_MAP;

    static {
        Map<Character, MCCommandBlockVariant.Type> typeMap = new HashMap<>();
        typeMap.put(' ', MCCommandBlockVariant.Type.IMPULSE);
        typeMap.put('I', MCCommandBlockVariant.Type.IMPULSE);
        typeMap.put('C', MCCommandBlockVariant.Type.CHAIN);
        typeMap.put('R', MCCommandBlockVariant.Type.REPEATING);
        T_MAP = Collections.unmodifiableMap(typeMap);
    }

    /**
     * Conditional column: C is conditional, and a space or U is not.
     */
    private static final Map<Character, Boolean> C_MAP;

    static {
        Map<Character, Boolean> conditionalMap = new HashMap<>();
        conditionalMap.put(' ', false);
        conditionalMap.put('U', false);
        conditionalMap.put('C', true);
        C_MAP = Collections.unmodifiableMap(conditionalMap);
    }

    /**
     * Auto column: A gives true, and a space or N gives false.
     */
    private static final Map<Character, Boolean> A_MAP;

    static {
        Map<Character, Boolean> autoMap = new HashMap<>();
        autoMap.put(' ', false);
        autoMap.put('A', true);
        autoMap.put('N', false);
        A_MAP = Collections.unmodifiableMap(autoMap);
    }
}
