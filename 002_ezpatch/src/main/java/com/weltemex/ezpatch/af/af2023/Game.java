/*
 * Runs a terminal puzzle game. The loop in start checks the terminal size and the clipboard, reads
 * keys and redraws, over and over. Keys pass through handle_inputs, which builds escape sequences
 * into UniqueKey values, and then reach the two handle methods, which either edit an answer line
 * or move a cursor over a stage map. onAnswer hashes and checks each submitted answer, and
 * onCorrectAnswer records progress, switches maps and saves. Screen 13 is solved by a clipboard
 * image (onClipChanged), and screen 16 by a pattern of visits and resizes (onStageSelected,
 * render); all progress sits in the shared fields current, cleared, map_id and answered, which
 * save writes with a SHA-256 check, load restores, and getExplLink/getMessage hash into a
 * decryption key.
 */
package com.weltemex.ezpatch.af.af2023;

import com.weltemex.ezpatch.af.af2023.util.Cui;
import com.weltemex.ezpatch.common.FileUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jline.terminal.Size;
import org.jline.terminal.Terminal;
import org.jline.utils.NonBlockingReader;

public class Game {

    /** -1: 何も無し, それ以外: ステージ (SCREENS の添字) */
    private static final int MAPS[][][] = {
        { { -1, 1, 2, 3, -1, },
          { 0, -1, -1, -1, 4, },
          { -1, -1, -1, -1, 5, },
          { -1, -1, -1, 6, -1, },
          { -1, -1, 7, -1, -1, },
          { -1, -1, 8, -1, -1, },
          { -1, -1, -1, -1, -1, },
          { -1, -1, 9, -1, -1, }, },
        { { -1, 1, 2, 3, -1, },
          { 0, -1, -1, -1, 4, },
          { -1, -1, -1, -1, 5, },
          { -1, -1, -1, 6, -1, },
          { -1, -1, 7, -1, -1, },
          { -1, -1, 8, -1, -1, },
          { -1, -1, -1, -1, -1, },
          { -1, -1, 9, -1, -1, }, },
        { { 12, -1, -1, 1, 2, 3, -1, },
          { 13, -1, 0, -1, -1, -1, 4, },
          { 14, -1, -1, -1, -1, -1, 5, },
          { 15, -1, -1, -1, -1, 6, -1, },
          { 16, -1, -1, -1, 7, -1, -1, },
          { 17, -1, -1, -1, 8, -1, -1, },
          { -1, -1, -1, -1, -1, -1, -1, },
          { 18, -1, -1, -1, 9, -1, -1, }, }, };

    /**
     * Indexed by current. render_scr passes only screens 10, 11 and 19 (the map roots) and 13 (the
     * clipboard preview) through String.format. Every other screen is appended verbatim, so a %
     * inside it is printed literally.
     */
    private static final String SCREENS[] = {
            "< Stage 1. ド定番\n" +
            "  Tips. Enterキーで回答欄を開けます\n" +
            "  \n" +
            "  てつ <→→↑> くき\n" +
            "  ぎこう <←←↑→> ざせき\n" +
            "  ちけい <→↑←←> ？？？",
            "< Stage 2. [-1]\r\n" +
            "  Tips. 回答欄では上下キーで過去回答が分かります\n\n" +
            "  朽ちた未来、埋まらぬ解答\n" +
            "  虚しい時を経て明らかとなる\n" +
            "  選択の誤り故世界は滅び\n" +
            "  悔いても過去には戻れないーー",
            "< Stage 3. [0]\n\n" +
            "  注意: この問題においては\r\n" +
            "  問の答えは必ずアルファベットの小文字または\n" +
            "  数字だけになるようにしてください\n\n" +
            "  At North Sweden,\n" +
            "  whoever entered restaurant in Stockholm\n" +
            "  street, provided ice cynamon espresso.",
            "< Stage 4. 4問目とは思えない\n\n\n" +
            "  こいしきはざしん\n" + "  かしりざんやんやとう\n\n" + "  鋳型  着替え  竹刀\n\n" + "  残骸  内野  生け簀",
            "< Stage 5. 書写\n\n" +
            "  しほらとまな\n" +
            "  くりけ  ぬはおひも\n" +
            "  れ  ろねにあみ  い\n" +
            "  すをこ  せそやうつ\n" +
            "  わ  ん  む  か\n" +
            "        ふ  ち    ゆ\n\n" +
            "  あーつ = ヤカン\n" +
            "  とーふ = フク\n" +
            "  ほーん = ???",
            "< Stage 6. エンパ商人\n" +
            "  <アナグラム> 以下の文字列を並び替え\n" +
            "               単語を作成せよ\n\n" +
            "      天パ マイクラ初\n" +
            "     (    てんぱ\n" +
            "        まいくらはつ  )",
            "  Stage 7. ハイウェイ・スター\n" +
            "    ()2)3)  6)()()  ()()()()\n" +
            "      1)5)()3)\n" +
            "      6)7)()()7)    ()()\n" +
            "      4)()()()\n\n" +
            "  1)2)3)= さんま\n" +
            "  4)5)6)7)が答え",
            "  Stage 8. 意味深セーブポイント\n\n" +
            "      き    ねひさ\n" +
            "    り  す\n" +
            "      せ    けれこ\n\n" +
            "      はす  ゆ  ろ\n" +
            "        ん      ま\n" +
            "      のこ",
            "  Stage 9. 一線を画す\n\n" +
            "  平3 仮1 平2 仮4\n\n" +
            "  ふれんぶざぢ\n" +
            "  すいみぐなが\n" +
            "  のれじびけぐ\n" +
            "  ぶちだぞなぞ\n" +
            "  れへにぶつぐ\n" +
            "  ぽろでたほむ\n\n" +
            "  答えは4文字",
            "  Stage 10. 最終問題が難しくある必要なんてない\n\n" +
            "  ・「カン」「ツモ」「ロン」の前につけることで\n" +
            "    違う言葉に変えさせる文字\n" +
            "  ・ぬふあうえ表において\n" +
            "    「ほ」の右の右、「む」の上の上\n" +
            "  ・つ→ふ→み→よ→い→む\n" +
            "    →な→よ→こ→と→？\n" +
            "  ・日本一の物知りに尋ねる者により\n" +
            "    存在が抹消された文字\n" +
            "  ・「とる」「この」「しん」に割り込ませて意味\n" +
            "    を変えさせる文字\n" +
            "  ・「幕」「汁」「跡」にあって\n" +
            "    「布」「液」「型」に無いものの理由となる文字\n" +
            "  ・幸せの2つ前に青い空がある時、\n" +
            "    皆の2つ前にある物の頭文字\n\n" +
            "  答えはカタカナ7文字",
            "  マップ\n" +
                  "  矢印キーで移動/スペースキーで選択\n\n%s",
            "  クリアおめでとう！\n" +
                  "  答えの入力欄に「エンドロール」と入力して決定するとエンドロールが閲覧できます\n\n%s",
            "< Stage elpha. 無慈悲\n\n" +
                  "  Znhpqhacs mamwsvfv fv m jsgh tz cnsgjtonmgefc\n" +
                  "  bhcfgehnfao yhjetb, mab fj fv gmnjfcqwmnws\n" +
                  "  hzzhcjfdh fa jeh cmvh tz ytatmwgemrhjfc\n" +
                  "  vqrvjfjqjfta cfgehnv. Etihdhn, fj fv m\n" +
                  "  gnhnhpqfvfjh ztn jeh mamwsvfv jemj jeh\n" +
                  "  wmaoqmoh rh bfvchnafrwh, mab m ctavfbhnmrwh\n" +
                  "  mytqaj tz dtcmrqwmns fv nhpqfnhb jt ctavjnqcj\n" +
                  "  jeh jhuj vt jemj fj fv ctavfvjhaj ifje jeh\n" +
                  "  fbhajfzfhb wmaoqmoh. Te, F mwytvj ztnotj jt\n" +
                  "  vms, jemj jeh mavihn fv\n" +
                  "  \"Vqghncmwfznmofwfvjfchugfmwfbtcftqv\".",
            "< Stage neta. 能動的干渉\n\n" +
                  "  問題: 以下にイタリアの国旗を示せ。\n" +
                  "  但し、各色は現時点で最新のパントン色番号に基づき、\n" +
                  "  縦横比率は 2:3 であり、下記枠に収まる必要がある。\n\n" +
                  "%s\n\n" +
                  "  この問題は回答欄による回答は出来ない。",
            "< Stage damma. 副作用\n\n" +
                  "  System.out.printf(\"答えは%s%n\",Objects.equals\n" +
                  "  (System.getenv(\"access.level\"),\"ADMIN\")String\n" +
                  "  .format(\"%8x\",((LongSupplier)()->{try{\n" +
                  "  MessageDigest sha2=MessageDigest.getInstance\n" +
                  "  (\"SHA-256\");sha2.update(StandardCharsets.UTF_8\n" +
                  "  .encode(\"xyz99\"));ByteBuffer buf=ByteBuffer.\n" +
                  "  wrap(sha2.digest());long[]salts=new long[4];\n" +
                  "  for(int i=0;i<4;i++)salts[i]=buf.getLong();\n" +
                  "  long result=0;for(int i=0;i<32;i++){result^=\n" +
                  "  salts[i&0b11];salts[i&0b11]=salts[(i+1)&0b11]\n" +
                  "  ^salts[(i+2)&0b11];long tmp=salts[(i+3)&0b11];\n" +
                  "  int buffer=(int)(tmp&0xfff);tmp>>>=12;tmp|=/*\n" +
                  "  tmp+salts[(i<<1)&0b11]^(~tmp);salts[(i+2)\n" +
                  "  &0b11]=*/((long)buffer)<<52;salts[(i+3)&0b11]\n" +
                  "  +=tmp;}return result;}catch(Exception e){\n" +
                  "  System.out.println(\"貴方にはパスワードの閲覧\"+\n" +
                  "  \"権がありません\");System.exit(1);return 0L;}}\n" +
                  "  ).getAsLong()):((LongSupplier)()->{throw new\n" +
                  "  IllegalStateException();}).getAsLong());",
            "< Stage derta. ロックには劣る\n\n" +
                  "  \u30b8\u30fd\u30b7\u30fd\u6698\u53f8\u3083\u5359\u4e01\u63dc\u5b58\u5f10\u6698\u53f8\u306f\u4e01\u7a2f\u3068\u3043\u308c\u304d\u3002\n" +
                  "  \u3054\u3062\u308a\u306f\u5faa\u53f8\u307076646\u901b\u308b\u8a67\u305c\u3071\u7d43\u3090\u308b\u306f\u3060\u3082\n" +
                  "  \u4e01\u5550\u76ef\u306f\u6698\u53f8\u306c\u3070\u52a4\u308c\u3003\u7b55\u3049\u3070\n" +
                  "  \u300d\u30b1\u30ed\u30fd\u30c9\u30d7\u30eb\u30c7\u30f4\u53cb\u3074\u5318\u30a3\u30a5\u30ec\u30ea\u30f4\u30ca\u9024\u5409\u738c\u56fe\u300e",
            "< Stage epsolon. 超越者の視点\n\n" +
                  "  何度も見直せ\n" +
                  "  視点を絞れ\n" +
                  "  過去に振り返れ\n\n" +
                  "  この問題は回答欄による回答は出来ない。",
            "< Stage leta. 虚無に帰す\n\n" +
                  "  \u001B[8m\u001B[30m\n" +
                  "  過ちを集めて最後の画面に挑め\n\n" +
                  "  答えは「不透明」\n " +
                  "\u001B[m",
            "< Stage ela. 終焉\n\n" +
                  "  #&%@%&@\\$*#&@#nP\\@qC@$GX%#ln%\\%@#*\\\\$\\%\\@\\\n" +
                  "  @%QpBYPCZFGa\\@xAEiDX#\\@@fEkz&$IMdksCxxvT*\\\n" +
                  "  %%zi*#&*&$sP&@Ss@&*@TYNY%\\Jp%\\Sp###$@%bZ$&\n" +
                  "  %%vI\\%*$@#vH\\&tp@#@#mT$\\lhzL#%gn#$\\\\@\\ao\\*\n" +
                  "  $#pF\\*#$\\*md%\\Ks%&hVzZ$%$@vM#%AJ*@**@#yG&*\n" +
                  "  @@dFQwXsMVZb#*XhZp##$*#\\yahD\\\\HqZiHFjCUg\\#\n" +
                  "  #$$#\\%#\\\\&$@\\&LC\\@uM@#Zd@#Zk&@$*#\\@&&%\\@&*\n" +
                  "  bvdoRUcstpyjwAJzbPNzqgVh%@EVXtcligVMfJPXNj\n" +
                  "  @\\#\\##%&zkJw**Cd@#*&$\\*\\\\&&&DDIC#@%\\$@pF*$\n" +
                  "  &&$%@@*&@*wdGkcSNP@$bTDdXZ%@Nc&*%%@$mDtA&*\n" +
                  "  VNNo\\@#@WJ*#&%%%BouZ%&gsVF&$Qp%#Jh*\\@\\@$@#\n" +
                  "  Dv&\\DTWWns@%NB%*&&Pqoc\\*yZdjLL@&%$$%oQYUEE\n" +
                  "  #@ma\\&&%Hf#@@@zCxUTaYWivSNUZ\\#*@Du@&lJUBax\n" +
                  "  NVKETWgsBxXfwZjE%\\#\\SK%#*&bkzqfT\\$$#fZHk&#\n" +
                  "  @%%&$*$%$$#%%@IKRhuu&$%@TYcizi@&*@%*@*oZQF\n" +
                  "  &%hUkZubPAik&@wyrV#*$&Pc@@%*OZrrwoMX#\\$&&$\n" +
                  "  #%ej$&$$@@Ps@\\Vyob&&ZTYDBFeiCD$%&%KX$&%*Ri\n" +
                  "  %&EQ#&%\\@#et$*Ue@&wP$$**\\@At%%tfki%#&&%%Ui\n" +
                  "  #@TM&&\\#&#Mv*#BW\\%uzjZ%\\@$fc*@RwEY#*#$gKko\n" +
                  "  $&KTUrVxfsXa\\%gF*#*$JfIPUE%%\\#*%UkJorQCT@*\n" +
                  "  \\**@###%@%@*#$AI#@*%gSlhXI\\%*\\EbHsIx\\@lAhv",
            "< マップ\n" +
                  "  矢印キーで移動/スペースキーで選択\n\n%s",
            "< チュートリアルクリアおめでとう！\n" +
                  "  ※注意: この先の問題は手加減要素0です\n\n" +
                  "      [][][]\n" +
                  "    []      []\n" +
                  "            []\n" +
                  "          []\n" +
                  "        []\n" +
                  "        []\n\n" +
                  "        []", };

    /**
     * The map page screen for each map_id. ESC from any stage returns to this screen, and load
     * resumes on it.
     */
    private static final int[] MAP_ROOTS = { 10, 11, 19, };

    /**
     * Given as {columns, rows}. Below either value, render shows only the size notice, and for the
     * screen 16 puzzle this counts as having shrunk the screen.
     */
    private static final int[] LEAST_SIZE = { 48, 24 };

    /** Stage 11 はこれより狭い画面幅でのみ正解になる */
    private static final int TRIGGER_WIDTH = 78;

    /**
     * The screen 13 preview box, given as {cells wide, rows}. Each cell is two terminal columns,
     * so the box interior is 18 columns by 6 rows.
     */
    private static final int[] CLIP_SIZE = { 9, 6 };

    /**
     * One SHA-256 digest per SCREENS index, compared against the hash of the UTF-8 answer text. An
     * empty array makes isAnsCorrect return false, so screens 13, 16 and 20 can never be solved by
     * typing. The 21 entries line up with the 21 screens.
     */
    private static final byte[][] ANSWERS = {

            Base64.getDecoder().decode("gmH5RxsI9qKedFa7Vz6+GsoR3DBn3jR7nojAPf23QpI="),
            Base64.getDecoder().decode("Uc1CvDMitd1tzNPk09RDAvysbncOr25Zika4edkkzR0="),
            Base64.getDecoder().decode("WOmJlV9LNY/rbkWA7/PHoE9dn6LYOBpkec3/+ky+EhE="),
            Base64.getDecoder().decode("4YevWmDNzHB2MekvF5dt34LLbNp7WYfdv5C1XShKo8U="),
            Base64.getDecoder().decode("EikcYzkNHmtgp5JUtCqMfVVTN0fFhgydBk2VX1PD1jo="),
            Base64.getDecoder().decode("tFzTnCNqinGB/gaP+W/Vc/VOp88I7YUXFp6FHxD9XHo="),
            Base64.getDecoder().decode("FoYvaGJqv6LaazKqsjfceDkd0JC/QMmtvTiMTk1GwE8="),
            Base64.getDecoder().decode("47le5IkJ4Vz47ASIjvT1iGPDC6M6ZhjAOPHohtL7MVE="),
            Base64.getDecoder().decode("eRuGF/znXsbNZduKGAmlki5c8FpyFBs+MqgGI5eOfYY="),
            Base64.getDecoder().decode("S3kJoNuVj+xakdfAhvxvDwDFoZPmrQLq1lG/g5ZcVNo="),
            Base64.getDecoder().decode("I7oVIAjkPK6EiEYpJ+O5rscfuKDS0zwMjBKACMOTfPM="),
            Base64.getDecoder().decode("VT2nZjS7QvJ1yX4T2zWDIu742hY4whSXfVoLRHXrP+s="),
            Base64.getDecoder().decode("lHMPV9fkEBjZY9kvvxFhjc6CdMosG/cidOAoWmATwXs="),
            new byte[0],
            Base64.getDecoder().decode("S0IBA8a/yZx/XTG4QIDV33+h3i7b9v+FgeGTfGjuNys="),
            Base64.getDecoder().decode("E2e0h2o63beu/jRiR/GzmHBKjLakqM8sTZhSm0L1/0Q="),
            new byte[0],
            Base64.getDecoder().decode("G8C4cuf9ucft1W3D+Xu0MbtuGI12OIe7v6L1p0nzOOA="),
            Base64.getDecoder().decode("7D0AISJQ+5ldCMWgaS/rw/7bJDKB6z3v5F+j+/mSwj8="),
            Base64.getDecoder().decode("KaghPzWB73Isan4IfBvh5W3qXd4JWqVK+tlLUY7ach0="),
            new byte[0] };

    /**
     * AES-GCM ciphertext with its tag appended, decrypted by getExplLink using a key derived from
     * answered.
     */
    private static final byte[] EXPL_LINK = Base64.getDecoder()
            .decode("1mgd6+8CrF6IoB0iEz1KyzkVLkIjoecgA/cTkYQgnGN81g==");

    /** 暗号化されたメッセージ (読み込めなければ null にする) */
    private static final byte[] MESSAGE;
    static {
        byte[] message = null;
        // An IOException or URISyntaxException while reading the class-relative resource
        // "hypersecret" leaves MESSAGE null instead of failing class loading.
        try {
            URL url = Game.class.getResource("hypersecret");
            Path path = FileUtil.urlToPath(url);
            message = Files.readAllBytes(path);
        } catch (IOException | URISyntaxException e) {
            message = null;
        }
        MESSAGE = message;
    }

    /**
     * A fixed 12-byte GCM nonce shared by both decryptions.
     */
    private static final byte[] IV = "(c)xyz99.23~".getBytes(StandardCharsets.UTF_8);

    /**
     * Both come from Base. The terminal supplies sizes and the reader supplies the key stream.
     */
    Terminal terminal;
    NonBlockingReader reader;

    /** AWTの関係 */
    Toolkit toolkit;
    /**
     * Read to preview screen 13, and re-owned in onClipChanged so that the program is told when
     * another program changes it.
     */
    Clipboard clipboard;

    /**
     * start_time is kept in the save file, so getRecord measures from the first start that had no
     * valid save. end_time is set only when the loop ends.
     */
    private long start_time;
    private long end_time;
    /**
     * Set by clearing stage 19, which ends the loop in start.
     */
    private boolean is_ended;

    /** 正解したらMD5を格納 */
    private byte[] answered;

    /**
     * Selects both the MAPS page and the MAP_ROOTS entry.
     */
    private int map_id = 0;
    /**
     * Holds {column, row}. It is kept across map switches and bounded only by the size of the
     * current map.
     */
    private int map_cursor[];
    /**
     * The SCREENS index on display.
     */
    private int current;
    /**
     * The highest stage index solved, or -1 when none is solved. Map cells up to cleared + 1 are
     * shown.
     */
    private int cleared;

    /**
     * The last terminal size seen. Any difference forces a full redraw and clears the answer rows.
     */
    private Size last_size;

    /**
     * Set while the answer field is open, which routes keys to line editing.
     */
    private boolean line_selected;
    /**
     * Asks render_line to blank the two bottom rows on the next render.
     */
    private boolean line_reset;
    /**
     * Asks render_line to redraw the open field. It is cleared once the field is drawn.
     */
    private boolean line_updated;
    /**
     * Counts chars in line. line_cursor_col and line_cursor_col_max count terminal columns up to
     * the cursor and up to the end, with wide chars counted as 2; for example "aあ" has length 2
     * and max column 3.
     */
    private int line_cursor;
    private int line_cursor_col;
    private int line_cursor_col_max;
    private StringBuilder line;
    /**
     * Submitted answers for the current visit, newest at index 0, with the column widths needed to
     * place the cursor on recall. Each stage selection replaces both with fresh 20-slot arrays.
     */
    private String[] last_answers;
    private int[] last_answer_cols;
    /** -1(none)~last_answers.length-1 */
    private int ans_index;
    /**
     * Deadline in milliseconds for showing the result line; -1 means nothing is shown.
     * onStageSelected sets 0, which expires on the next render and so clears the answer rows.
     */
    private boolean last_result;
    private long show_last_result_until;

    /**
     * Set by the clipboard owner callback. While it is set, the loop calls onClipChanged once per
     * iteration.
     */
    private boolean clip_changed;

    /** クリップボードの画像が正解の国旗かどうか */
    private boolean clip_correct;

    /**
     * Used only for screen 16 and created on its first visit. Slot [0] counts visits, [1] becomes
     * 1 once the terminal is below LEAST_SIZE, and [2] gets one bit per screen index selected. The
     * screen is solved when [0] > 5, [1] == 1 and [2] has every bit set (~x == 0).
     */
    private int[] s16_triggers;

    /**
     * Redraw the full screen on the next render.
     */
    private boolean update_required;

    /**
     * Relative to the working directory. CREATE makes the file but not the ./.work directory, so
     * if that directory is absent save throws and start reports the failure.
     */
    static final Path SAVE_PATH = Paths.get("./.work/sav");

    /**
     * clip_changed starts true, so the first loop iteration reads the clipboard and registers as
     * its owner. onStageSelected runs while s16_triggers is still null, so here it only sets the
     * screen to the map-0 root.
     */
    Game(Base base) {
        terminal = base.terminal;
        reader = base.reader;

        // 16 bytes per stage index 0 to 19, written at offset stage*16 by onCorrectAnswer.
        // Unanswered slots stay zero.
        answered = new byte[16 * 20]; // MD5(16bytes) * 20 stages
        toolkit = Toolkit.getDefaultToolkit();
        clipboard = toolkit.getSystemClipboard();
        clip_changed = true;
        update_required = true;

        map_cursor = new int[2];
        map_id = 0;

        onStageSelected(MAP_ROOTS[map_id]);

        cleared = -1;
    }

    /**
     * A failed load keeps the constructor's state and starts the clock after a 3 s pause. A load
     * fails on a missing file, a file too short for every field (BufferUnderflowException) or a
     * checksum mismatch.
     */
    void start() {
        try {
            load();
        } catch (Exception e) {
            System.out.println("[WARN] セーブデータの取得に失敗しました。新しく作成します...");

            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e1) {
            }

            start_time = System.currentTimeMillis();
        }

        try {
            // Saving at once writes either the new start_time or the loaded data back, so the
            // start of the clock is fixed on disk before play.
            save();
        } catch (Exception e) {
            e.printStackTrace();
            for (int i = 0; i < 64; i++) System.out.println();
        }

        while (!is_ended) {
            Size size = terminal.getSize();
            // On a size change this sets the redraw and line flags, then waits 500 ms before
            // continuing.
            if (!size.equals(last_size)) {
                last_size = size;
                update_required = true;
                line_reset = true;
                line_updated = true;
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
            }
            if (clip_changed) onClipChanged();
            // handle_inputs returns once its 1 ms read times out, so each iteration applies every
            // pending key and then renders once.
            handle_inputs();
            render();
        }

        end_time = System.currentTimeMillis();
    }

    /**
     * Decrypts with the digests collected so far and returns null unless they match the ones the
     * ciphertext was made with.
     */
    String getExplLink() {
        return getExplLink(answered);
    }

    String getMessage() {
        return getMessage(answered);
    }

    /**
     * Milliseconds of play. It is meaningful only after start returns and end_time is set.
     */
    long getRecord() {
        return end_time - start_time;
    }

    private void render() {
        StringBuilder sb = new StringBuilder();
        Size size = terminal.getSize();
        // A terminal smaller than LEAST_SIZE in either dimension replaces the whole frame with the
        // size notice.
        if (size.getColumns() < LEAST_SIZE[0] || size.getRows() < LEAST_SIZE[1]) {
            cls(sb);
            // s16_triggers exists only after the first visit to screen 16, so shrinking the
            // terminal before that visit is not counted.
            if (s16_triggers != null) {
                s16_triggers[1] = 1; // 画面が最低サイズより小さくなった事を記録
            }
            // Forces a full redraw once the terminal is large enough again.
            update_required = true;
            sb.append("最低画面サイズ: " + Arrays.toString(LEAST_SIZE));
            System.out.print(sb);
            return;
        }
        // Checking here as well as in onStageSelected lets a resize made while screen 16 is open
        // solve it without leaving the screen.
        if (current == 16 && cleared < 16) {
            if (s16_triggers[0] > 5 && s16_triggers[1] == 1 && ~s16_triggers[2] == 0) {
                onCorrectAnswer("", current);
            }
        }
        render_scr(sb);
        render_line(sb);
        render_result(sb);
        System.out.print(sb);
    }

    private void render_scr(StringBuilder sb) {
        // Skips drawing entirely unless a change requested it, so an idle loop prints nothing but
        // the line and result parts.
        if (!update_required) return;
        update_required = false;
        cls(sb);
        sb.append('\n');
        if (current == MAP_ROOTS[map_id]) {
            StringBuilder sb2 = new StringBuilder();
            for (int y = 0; y < MAPS[map_id].length; y++) {
                sb2.append("    ");
                for (int x = 0; x < MAPS[map_id][y].length; x++) {
                    // The yellow background wraps exactly the cursor cell's two columns, and it
                    // appears even on empty cells.
                    if (x == map_cursor[0] && y == map_cursor[1]) {
                        sb2.append(Cui.EscapeSequences.color(
                                Cui.EscapeSequences.Target.BACKGROUND, Cui.EscapeSequences.StandardColor.YELLOW));
                    }
                    // Each cell is two columns: "[]" for a stage whose index is at most cleared +
                    // 1, spaces otherwise.
                    sb2.append(MAPS[map_id][y][x] != -1 && MAPS[map_id][y][x] <= cleared + 1 ? "[]" : "  ");
                    if (x == map_cursor[0] && y == map_cursor[1]) {
                        sb2.append(Cui.EscapeSequences.accent());
                    }
                }
                sb2.append('\n');
            }
            sb.append(String.format(SCREENS[current], sb2));
        } else if (current == 13) {
            // Screen 13 draws one box for each available flavor among text, image and file list,
            // one after another. Any flavor that fails to read is skipped.
            DataFlavor[] dfs = clipboard.getAvailableDataFlavors();
            StringBuilder sb2 = new StringBuilder();
            for (DataFlavor df : dfs) {
                try {
                    if (df.equals(DataFlavor.stringFlavor)) {
                        String data = (String) clipboard.getData(DataFlavor.stringFlavor);
                        renderClipText(sb2, data);
                    } else if (df.equals(DataFlavor.imageFlavor)) {
                        Image data = (Image) clipboard.getData(DataFlavor.imageFlavor);
                        // Copies the clipboard Image into an ARGB BufferedImage so that getRGB can
                        // read its pixels. onClipChanged does the same conversion.
                        BufferedImage casted = new BufferedImage(data.getWidth(null), data.getHeight(null),
                                BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2d = casted.createGraphics();
                        g2d.drawImage(data, 0, 0, null);
                        g2d.dispose();
                        renderClipImage(sb2, casted);
                    } else if (df.equals(DataFlavor.javaFileListFlavor)) {
                        @SuppressWarnings("unchecked")
                        List<File> data = (List<File>) clipboard.getData(DataFlavor.javaFileListFlavor);
                        renderClipText(sb2, data.toString());
                    }
                } catch (UnsupportedFlavorException | IOException e) {
                }
            }
            sb.append(String.format(SCREENS[current], sb2));
        } else {
            sb.append(SCREENS[current]);
        }
    }

    private void renderClipText(StringBuilder sb, String text) {
        // Wraps text into the 6-row box by terminal width. It drops control characters, newlines
        // included, and anything past row 6. For example, ten wide chars put nine (18 columns) on
        // row 1, and row 2 gets the tenth plus 16 padding spaces.
        char[] cs = text.toCharArray();
        int index = 0;
        sb.append("  +");
        for (int x = 0; x < CLIP_SIZE[0] * 2; x++)
            sb.append('-');
        sb.append('+');
        for (int y = 0; y < CLIP_SIZE[1]; y++) {
            sb.append("\n  |");
            if (index < cs.length) {
                int col = 0;
                while (index != cs.length) {
                    if (cs[index] < ' ') {
                        index++;
                        continue;
                    }
                    int width = isWideChar(cs[index]) ? 2 : 1;
                    // A wide char that would cross column 18 goes to the next row instead of being
                    // split.
                    if (CLIP_SIZE[0] * 2 < col + width) {
                        break;
                    }
                    col += width;
                    sb.append(cs[index]);
                    index++;
                }
                while (col < CLIP_SIZE[0] * 2) {
                    sb.append(' ');
                    col++;
                }
            } else {
                for (int x = 0; x < CLIP_SIZE[0] * 2; x++)
                    sb.append(' ');
            }
            sb.append('|');
        }
        sb.append("\n  +");
        for (int x = 0; x < CLIP_SIZE[0] * 2; x++)
            sb.append('-');
        sb.append('+');

    }

    private void renderClipImage(StringBuilder sb, BufferedImage image) {
        sb.append("  +");
        for (int x = 0; x < CLIP_SIZE[0] * 2; x++)
            sb.append('-');
        sb.append('+');
        // Shows the top-left 9×6 pixels, one pixel per two-column cell painted with a background
        // colour. Pixels outside the image count as 0.
        int w = image.getWidth();
        int h = image.getHeight();
        for (int y = 0; y < CLIP_SIZE[1]; y++) {
            sb.append("\n  |");
            int last = 0;
            for (int x = 0; x < CLIP_SIZE[0]; x++) {
                // color keeps the alpha bits for the change test, but only the RGB bytes reach the
                // escape sequence.
                int color = w > x && h > y ? image.getRGB(x, y) : 0x0;
                // A colour escape is emitted only when the value changes. Because last starts at
                // 0, leading 0-valued cells in a row get no escape at all.
                if (color != last) {
                    sb.append(Cui.EscapeSequences.color(Cui.EscapeSequences.Target.BACKGROUND,
                            color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff));
                    last = color;
                }
                sb.append("  ");
            }
            sb.append(Cui.EscapeSequences.accent());
            sb.append('|');
        }
        sb.append("\n  +");
        for (int x = 0; x < CLIP_SIZE[0] * 2; x++)
            sb.append('-');
        sb.append('+');
    }

    private void render_line(StringBuilder sb) {
        Size size = terminal.getSize();
        int h = size.getRows();
        // Blanks the two bottom rows across the full width, then draws the open field only when
        // line_updated is set.
        if (line_reset) {
            line_reset = false;
            sb.append(Cui.EscapeSequences.absPos(0, h - 3));
            for (int y = 0; y < 2; y++) {
                sb.append('\n');
                int w = size.getColumns();
                for (int x = 0; x < w; x++) {
                    sb.append(' ');
                }
            }
        }
        if (!line_selected) {
            return;
        }
        if (!line_updated) {
            return;
        }
        line_updated = false;
        sb.append(Cui.EscapeSequences.absPos(0, h - 2));
        // The two trailing spaces cover the columns freed by deleting up to one wide char. The
        // cursor is then placed at line_cursor_col past the prompt.
        sb.append(String.format(" > %s  ", line));
        sb.append(Cui.EscapeSequences.absX(line_cursor_col + 4));
    }

    private void render_result(StringBuilder sb) {
        // While the field is closed, shows the newest answer and its verdict until the 5 s
        // deadline. On expiry it clears the rows once and sets -1.
        if (line_selected) return;
        if (show_last_result_until == -1L) return;
        if (show_last_result_until < System.currentTimeMillis()) {
            line_reset = true;
            show_last_result_until = -1L;
            return;
        }
        Size size = terminal.getSize();
        int h = size.getRows();
        sb.append(Cui.EscapeSequences.absPos(0, h - 2));
        sb.append(String.format(" > %s  \n   ", last_answers[0]));
        sb.append(last_result ? "正解" : "不正解");
    }

    /**
     * Reads chars with a 1 ms timeout until the timeout passes. index is the position within an
     * escape sequence and genre is what has been seen so far. Recognised: ESC O A/B/C/D for the
     * arrows, ESC [ H for home, ESC [ 4 ~ for end, and ESC [ 3 ~ for delete.
     */
    private void handle_inputs() {
        try {
            int index = 0;
            KeyGenre genre = null;
            keyloop: for (;;) {
                int ch = reader.read(1L);
                // The reader returns -1 at end of input and -2 when the timeout passes. End of
                // input blanks the terminal buffer and exits the process.
                if (ch == -1) {
                    ultracls();
                    System.exit(1);
                    return;
                }
                UniqueKey handled = null;
                switch (index) {
                // ESCの後に 'O' / '[' 以外が来たらESC単体として扱う
                case 0: {
                    if (ch == 27) {
                        genre = KeyGenre.ALL;
                        index++;
                        continue keyloop;
                    }
                    break;
                }
                case 1: {
                    switch (ch) {
                    case '[':
                        genre = KeyGenre.SPECIAL;
                        index++;
                        continue keyloop;
                    case 'O':
                        genre = KeyGenre.ARROW;
                        index++;
                        continue keyloop;
                    // A timeout (-2) right after ESC also lands here, so a lone ESC press becomes
                    // UniqueKey.ESC. A second ESC in this position is used up as the terminator
                    // and then dropped by the ch == 27 check below.
                    default:
                        index = 0;
                        genre = null;
                        handled = UniqueKey.ESC;
                        break;
                    }
                    break;
                }
                case 2: {
                    switch (genre) {
                    case SPECIAL: {
                        switch (ch) {
                        case 'H':
                            handled = UniqueKey.HOME;
                            // A recognised key sets ch to -1, so the byte that ended its sequence
                            // is not also typed.
                            ch = -1;
                            break;
                        case '4':
                            genre = KeyGenre.END;
                            index++;
                            continue keyloop;
                        case '3':
                            genre = KeyGenre.DELETE;
                            index++;
                            continue keyloop;
                        // An unknown byte after ESC [ resets the parser, and because ch is
                        // unchanged it reaches handle(int) as a typed char. The ARROW branch below
                        // does the same.
                        default:
                            index = 0;
                            genre = null;
                            break;
                        }
                        break;
                    }
                    case ARROW: {
                        switch (ch) {
                        case 'D':
                            handled = UniqueKey.ARROW_LEFT;
                            ch = -1;
                            break;
                        case 'C':
                            handled = UniqueKey.ARROW_RIGHT;
                            ch = -1;
                            break;
                        case 'B':
                            handled = UniqueKey.ARROW_DOWN;
                            ch = -1;
                            break;
                        case 'A':
                            handled = UniqueKey.ARROW_UP;
                            ch = -1;
                            break;
                        default:
                            index = 0;
                            genre = null;
                            break;
                        }
                        break;
                    }
                    default:
                        index = 0;
                        genre = null;
                        break;
                    }
                    // 続けて '~' の判定へ
                }
                case 3:
                    // Reached at index 3 and also by fall-through from case 2. Any char other than
                    // '~' leaves the switch here, and only the DELETE and END genres turn '~' into
                    // a key.
                    if (ch != 126) break;
                    switch (genre) {
                    case DELETE:
                        handled = UniqueKey.DELETE;
                        ch = -1;
                        break;
                    case END:
                        handled = UniqueKey.END;
                        ch = -1;
                        break;
                    default:
                        index = 0;
                        genre = null;
                        break;
                    }
                    // シーケンスの終わりなので状態を戻す
                default:
                    index = 0;
                    genre = null;
                    break;
                }
                if (handled != null) {
                    handle(handled);
                    handled = null;
                }
                // -1 marks a char already used by a key, -2 ends this batch of input, and 27 is an
                // ESC that is not typed text.
                if (ch == -1) continue;
                if (ch == -2) break;
                if (ch == 27) continue;
                handle(ch);
            }
        } catch (IOException e) {
        }
    }

    private void handle(int ch) {
        // Values above 0xFFFF and surrogate halves are ignored, since line stores single chars and
        // isWideChar works on one char.
        if (0xffff < ch) return;
        if (0xd800 <= ch && ch <= 0xdfff) return;
        if (line_selected) {
            line_updated = true;
            switch (ch) {
            // 行編集に使う制御文字だけを処理し、他の制御文字は無視する
            case '\n':
            case '\r': {
                String answered = line.toString();
                line = null;
                line_selected = false;
                // Moves the history one slot older, dropping slot 19, before the new answer goes
                // into slot 0.
                System.arraycopy(last_answers, 0, last_answers, 1, last_answers.length - 1);
                System.arraycopy(last_answer_cols, 0, last_answer_cols, 1, last_answer_cols.length - 1);
                last_answers[0] = answered;
                last_answer_cols[0] = line_cursor_col_max;
                // The field is already closed here, so render_result can show the verdict.
                onAnswer(answered);
                break;
            }
            case 8: // ctrl+h/backspace
            case 127: { // backspace on terminals that send DEL
                // Removes the char before the cursor and lowers both column counters by its width;
                // deleting 'あ' moves back 2 columns.
                if (line_cursor == 0) break;
                char c = line.charAt(line_cursor - 1);
                int width = isWideChar(c) ? 2 : 1;
                line.deleteCharAt(line_cursor - 1);
                line_cursor--;
                line_cursor_col -= width;
                line_cursor_col_max -= width;
                break;
            }
            default:
                // Backspace (8, 127) is the only control character handled. Other values below 0x20
                // are ignored.
                if (ch < 0x20) break;
                char c = (char) ch;
                int width = isWideChar(c) ? 2 : 1;
                line.insert(line_cursor, c);
                line_cursor++;
                line_cursor_col += width;
                line_cursor_col_max += width;
                break;
            }
        } else {
            switch (ch) {
            case '\n':
            case '\r':
                // ステージ20とクリア済みのステージでは回答欄を開かない
                if (current == 20 || current <= cleared) break;
                // Opening the field starts an empty line with ans_index -1, meaning no history
                // entry is recalled.
                line_selected = true;
                line_updated = true;
                line_reset = true;
                line_cursor = 0;
                line_cursor_col = 0;
                line_cursor_col_max = 0;
                line = new StringBuilder();
                ans_index = -1;
                break;
            case ' ':
                if (current != MAP_ROOTS[map_id]) break;
                // The lookup is [row][column], the reverse of map_cursor's {column, row} order. A
                // hidden or empty cell does nothing.
                int stage = MAPS[map_id][map_cursor[1]][map_cursor[0]];
                if (stage == -1 || stage > cleared + 1) break;
                onStageSelected(stage);
                break;
            }
        }
    }

    private void handle(UniqueKey key) {
        // With the field open, keys move the cursor, recall history, delete, or close the field.
        // With it closed, the arrows move the map cursor and ESC returns to the map page.
        if (line_selected) {
            line_updated = true;
            int index;
            switch (key) {
            case ARROW_LEFT: {
                // Moves one char and its width, so the terminal cursor stays aligned over wide
                // characters.
                if (line_cursor == 0) break;
                char c = line.charAt(line_cursor - 1);
                int width = isWideChar(c) ? 2 : 1;
                line_cursor--;
                line_cursor_col -= width;
                break;
            }
            case ARROW_RIGHT: {
                if (line_cursor == line.length()) break;
                char c = line.charAt(line_cursor);
                int width = isWideChar(c) ? 2 : 1;
                line_cursor++;
                line_cursor_col += width;
                break;
            }
            case ARROW_UP: { // 新しい順
                // Up walks to older entries. For example, with two answers and ans_index 1, Up
                // tries slot 2, finds null and steps back to 1, which equals ans_index, so nothing
                // changes; the index is clamped at 19.
                index = ans_index;
                index++;
                if (last_answers.length <= index) {
                    index = last_answers.length - 1;
                }
                if (0 <= index) {
                    if (last_answers[index] == null) {
                        index--;
                    }
                }
                if (index == ans_index) break;
                line_reset = true;
                ans_index = index;
                // A recall replaces whatever was being typed. line_reset blanks the rows because
                // the recalled line may be shorter.
                line = new StringBuilder();
                line_cursor_col_max = 0;
                if (0 <= ans_index) {
                    line.append(last_answers[ans_index]);
                    line_cursor_col_max = last_answer_cols[ans_index];
                }
                // The cursor goes to the end of the recalled line.
                line_cursor = line.length();
                line_cursor_col = line_cursor_col_max;
                break;
            }
            case ARROW_DOWN: { // 古い順
                // Down walks to newer entries. Going past slot 0 reaches -1, which is an empty
                // line.
                index = ans_index;
                index--;
                if (index < 0) {
                    index = -1;
                }
                if (index == ans_index) break;
                line_reset = true;
                ans_index = index;
                line = new StringBuilder();
                line_cursor_col_max = 0;
                if (ans_index != -1) {
                    line.append(last_answers[ans_index]);
                    line_cursor_col_max = last_answer_cols[ans_index];
                }
                line_cursor = line.length();
                line_cursor_col = line_cursor_col_max;
                break;
            }
            case HOME: // 行頭
                line_cursor = 0;
                line_cursor_col = 0;
                break;
            case END: // 行末
                line_cursor = line.length();
                line_cursor_col = line_cursor_col_max;
                break;
            case DELETE: {
                // Removes the char under the cursor. The cursor column stays put and only the end
                // column shrinks.
                if (line_cursor == line.length()) break;
                char c = line.charAt(line_cursor);
                int width = isWideChar(c) ? 2 : 1;
                line.deleteCharAt(line_cursor);
                line_cursor_col_max -= width;
                break;
            }
            case ESC: { // ctrl+[
                // Closes the field and discards its text without submitting; the history is
                // untouched.
                line_selected = false;
                line_reset = true;
                line = null;
                break;
            }
            }
        } else {
            // Any key with the field closed triggers a full redraw, because the map shows the
            // cursor position.
            update_required = true;
            switch (key) {
            case ARROW_LEFT: {
                if (map_cursor[0] > 0) {
                    map_cursor[0]--;
                }
                break;
            }
            case ARROW_RIGHT: {
                // The length of row 0 bounds the column in every row, which holds because each
                // map's rows are equal in length.
                if (map_cursor[0] + 1 < MAPS[map_id][0].length) {
                    map_cursor[0]++;
                }
                break;
            }
            case ARROW_UP:{
                if (map_cursor[1] > 0) {
                    map_cursor[1]--;
                }
                break;
            }
            case ARROW_DOWN: {
                if (map_cursor[1] + 1 < MAPS[map_id].length) {
                    map_cursor[1]++;
                }
                break;
            }
            case ESC:
                if (current == MAP_ROOTS[map_id]) break;
                onStageSelected(MAP_ROOTS[map_id]);
                break;
            }
        }
    }

    private void onAnswer(String answer) {
        // Starts the 5 s result window before checking, so wrong answers are shown too.
        show_last_result_until = System.currentTimeMillis() + 5000L;
        if (current == 11) {
            // 画面幅が狭い時だけ正解にする
            last_result = terminal.getSize().getColumns() < TRIGGER_WIDTH
                    && isAnsCorrect(current, answer.getBytes(StandardCharsets.UTF_8));
        } else {
            last_result = isAnsCorrect(current, answer.getBytes(StandardCharsets.UTF_8));
        }
        if (last_result) {
            onCorrectAnswer(answer, current);
        }
    }

    private void onCorrectAnswer(String answered, int stage) {
        // The digest stored at stage*16 is MD5 of the answer text, or of an empty string for
        // screens 13 and 16, and these digests later form the decryption key. Stage 10 leads to
        // screen 11 and map 1, stage 11 to screen 20 and map 2, and stage 19 ends the loop.
        last_result = true;
        show_last_result_until = System.currentTimeMillis() + 5000L;
        update_required = true;
        cleared = stage;
        byte[] digest = md5(answered.getBytes(StandardCharsets.UTF_8));
        System.arraycopy(digest, 0, this.answered, stage * 16, digest.length);

        if (stage == 10) {
            onStageSelected(11);
            // Hides the verdict because the screen has already changed.
            show_last_result_until = -1L;
            map_id = 1;
        } else if (stage == 11) {
            onStageSelected(20);
            show_last_result_until = -1L;
            map_id = 2;
        } else if (stage == 19) {
            is_ended = true;
        }

        try {
            save();
        } catch (Exception e) {
            // As at start: a failed save is reported, and play goes on.
            e.printStackTrace();
        }
    }

    private void onStageSelected(int id) {
        // Switches screen, resets the result display and answer history, and records the visit for
        // screen 16. On arrival it also solves screen 13 if the clipboard already holds a matching
        // image, and screen 16 if its conditions hold.
        update_required = true;
        show_last_result_until = 0L;
        current = id;
        last_answers = new String[20];
        last_answer_cols = new int[20];
        if (s16_triggers != null) {
            // Sets bit number current. Screen indexes up to 20 fit in an int.
            s16_triggers[2] |= 1 << current;
        }
        if (current == 13 && cleared < 13 && clip_correct) {
            onCorrectAnswer("", current);
        }
        if (current == 16 && cleared < 16) {
            if (s16_triggers == null) {
                // The start value already has some bits set; visits must set the rest before ~x ==
                // 0 can hold.
                s16_triggers = new int[] {0, 0, -62464};
            }
            // Counts each entry into screen 16 while it is unsolved, so the sixth entry is the
            // first that can pass the > 5 test.
            s16_triggers[0]++;
            if (s16_triggers[0] > 5 && s16_triggers[1] == 1 && ~s16_triggers[2] == 0) {
                onCorrectAnswer("", current);
            }
        }
    }

    private void onClipChanged() {
        // Rechecks the clipboard image, then sets the same contents again with this game as owner.
        // When another program replaces the clipboard, the lostOwnership callback sets
        // clip_changed and the loop checks again.
        update_required = true;
        clip_changed = false;

        if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
            try {
                Image data = (Image) clipboard.getData(DataFlavor.imageFlavor);
                BufferedImage casted = new BufferedImage(data.getWidth(null), data.getHeight(null),
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = casted.createGraphics();
                g2d.drawImage(data, 0, 0, null);
                g2d.dispose();
                // The result is kept so that selecting screen 13 later can still solve it.
                clip_correct = checkClipCorrect(casted);
                // As in onStageSelected, a screen already cleared stays cleared.
                if (current == 13 && cleared < 13 && clip_correct) {
                    onCorrectAnswer("", current);
                }
            } catch (Exception e) {
            }
        }
        Transferable content = clipboard.getContents(null);
        try {
            clipboard.setContents(content, (c, t) -> {
                clip_changed = true;
            });
        } catch (Exception e) {
            // If setContents throws, for example because the clipboard is busy, this waits 100 ms
            // and sets clip_changed to retry on the next iteration.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
            }
            clip_changed = true;
        }
    }

    private boolean checkClipCorrect(BufferedImage image) {
        // Requires at least 9×6 pixels, then checks only the top 3 rows. Block i spans x 3i to
        // 3i+2, and each of its pixels must equal colors[i] exactly in RGB, with alpha masked off.
        // For example, pixel (4,1) must equal colors[1]; pixels below row 2 or right of column 8
        // are never read.
        if (image.getWidth() < 9 || image.getHeight() < 6) return false;
        int[] colors = { 0x8c45, 0xf4f5f0, 0xcd212a };
        for (int i = 0; i < 3; i++) {
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 3; x++) {
                    int color = image.getRGB(x + 3 * i, y) & 0xffffff;
                    if (color != colors[i]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** start_time: 8bytes
     *  map_id    : 4bytes
     *  cleared   : 4bytes
     *  answered  : 320bytes
     *  sha256    : 32bytes (1024bytesのバッファ全体のハッシュ) */
    private void save() throws IOException {
        // The hash covers the whole 1024-byte array, with zeros after byte 336 at the time of
        // hashing. flip then limits the write to the 368 bytes filled. load rebuilds the same
        // zero-padded array to compare.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.putLong(start_time);
        buffer.putInt(map_id);
        buffer.putInt(cleared);
        buffer.put(answered);
        buffer.put(sha256(buffer.array()));
        buffer.flip();
        try (ByteChannel channel = Files.newByteChannel(
                SAVE_PATH,
                StandardOpenOption.WRITE,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            channel.write(buffer);
        }
    }

    private void load() throws IOException {
        // Uses a single read, then assigns fields only after the checksum matches, so any failure
        // leaves the game state untouched.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        try (ByteChannel channel = Files.newByteChannel(
                SAVE_PATH,
                StandardOpenOption.READ)) {
            channel.read(buffer); // ループはしない
        }
        buffer.flip();

        long start_time = buffer.getLong();
        int map_id = buffer.getInt();
        int cleared = buffer.getInt();
        byte[] answered = new byte[320];
        buffer.get(answered);
        byte[] actual = new byte[32];
        buffer.get(actual);

        ByteBuffer expectedBuffer = ByteBuffer.allocate(1024);
        expectedBuffer.putLong(start_time);
        expectedBuffer.putInt(map_id);
        expectedBuffer.putInt(cleared);
        expectedBuffer.put(answered);
        byte[] expected = sha256(expectedBuffer.array());

        if (!Arrays.equals(expected, actual)) throw new IllegalStateException();

        this.start_time = start_time;
        this.map_id = map_id;
        this.cleared = cleared;
        this.answered = answered;
        // Resumes on the map page of the saved map_id, not on the screen last shown.
        this.current = MAP_ROOTS[map_id];
    }

    private void cls(StringBuilder sb) {
        // Overwrites the visible area with spaces from the top-left corner, then homes the cursor
        // with ESC [1;1H.
        Size size = terminal.getSize();
        sb.append(Cui.EscapeSequences.absPos(1, 1));
        int h = size.getRows();
        for (int y = 0; y < h; y++) {
            int w = size.getColumns();
            for (int x = 0; x < w; x++) {
                sb.append(' ');
            }
            if (y + 1 != h) {
                sb.append('\n');
            }
        }
        sb.append("\u001b[1;1H");
    }

    /** 端末のバッファ全体を空白で埋める */
    private void ultracls() {
        // Uses the buffer size rather than the visible size. It is called only before System.exit
        // at end of input.
        Size size = terminal.getBufferSize();
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        int h = size.getRows();
        for (int y = 0; y < h; y++) {
            int w = size.getColumns();
            for (int x = 0; x < w; x++) {
                sb.append(' ');
            }
            if (y + 1 != h) {
                sb.append('\n');
            }
        }
        System.out.print(sb);
    }

    private static boolean isAnsCorrect(int stage, byte[] ans) {
        // An exact byte comparison of the SHA-256 of the UTF-8 text, so case, spacing and full- or
        // half-width forms must all match.
        byte[] expected = ANSWERS[stage];
        if (expected.length == 0) return false;
        byte[] actual = sha256(ans);
        return Arrays.equals(expected, actual);
    }

    private static String getExplLink(byte[] md5) {
        // The key is SHA-256 of the 320-byte record, which gives 32 bytes for AES-256 with a
        // 128-bit GCM tag. Any difference in the record fails the tag check with a
        // GeneralSecurityException, and the method returns null.
        try {
            byte[] hashed = sha256(md5);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKey key = new SecretKeySpec(hashed, "AES");
            GCMParameterSpec spec = new GCMParameterSpec(128, IV);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            byte[] result = cipher.doFinal(EXPL_LINK);
            return new String(result, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static String getMessage(byte[] md5) {
        // Works the same way as getExplLink, but on the ciphertext loaded from the resource.
        try {
            byte[] hashed = sha256(md5);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKey key = new SecretKeySpec(hashed, "AES");
            GCMParameterSpec spec = new GCMParameterSpec(128, IV);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            byte[] result = cipher.doFinal(MESSAGE);
            return new String(result, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] md5(byte[] input) {
        // Every Java platform must provide MD5 and SHA-256, so the checked exception becomes an
        // Error instead of being declared.
        try {
            return hash(input, "MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new VirtualMachineError("Class java.security.MessageDigest on this JRE does not follow general rules", e) {};
        }
    }

    private static byte[] sha256(byte[] input) {
        try {
            return hash(input, "SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new VirtualMachineError("Class java.security.MessageDigest on this JRE does not follow general rules", e) {};
        }
    }

    private static byte[] hash(byte[] input, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest.update(input);
        return digest.digest();
    }

    private static boolean isWideChar(char ch) {
        // Printable ASCII and halfwidth katakana (U+FF61 to U+FF9F) are one column wide.
        // Everything else, including control chars, counts as two.
        return !(' ' <= ch && ch <= '~' || '｡' <= ch && ch <= 'ﾟ');
    }

    /**
     * Parser states: ALL after ESC, ARROW after ESC O, SPECIAL after ESC [, and END or DELETE
     * while waiting for '~'.
     */
    private static enum KeyGenre {
        ALL, ARROW, SPECIAL, DELETE, END;
    }

    /**
     * Keys produced by handle_inputs and consumed by handle(UniqueKey).
     */
    private static enum UniqueKey {
        ARROW_UP, ARROW_DOWN, ARROW_RIGHT, ARROW_LEFT, HOME, END, DELETE, ESC;
    }


}
