/*
 * Runs a terminal puzzle show on the jline terminal opened in the constructor. Without the accept
 * flag, invoke copies the bundled "secret" resource next to the requested destination with a .scr
 * extension, or plays the timed "lessersecret" text if an identical copy is already there. With
 * the flag, it plays a long intro only when Game.SAVE_PATH is absent, then runs Game, plays the
 * ending frames and prints the clear time. The terminal's visible size drives cls and render, and
 * its buffer size drives ultracls and the hex fill.
 */
package com.weltemex.ezpatch.af.af2023;

import com.weltemex.ezpatch.af.JokePackage;
import com.weltemex.ezpatch.af.af2023.util.Cui;
import com.weltemex.ezpatch.af.af2023.util.Img;
import com.weltemex.ezpatch.common.Args;
import com.weltemex.ezpatch.common.FileUtil;
import com.weltemex.ezpatch.root.Main;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.jline.terminal.Size;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.NonBlockingReader;

public class Base implements JokePackage {

  /**
   * Built once in the constructor; every clear and every frame is sized from it, so it must be
   * non-null before invoke runs.
   */
  Terminal terminal;
  NonBlockingReader reader;

  public Base() {
    try {
      // dumb(false) refuses the dumb-terminal fallback, so an unsupported environment throws here
      // and the process exits with status 1.
      terminal = TerminalBuilder.builder().dumb(false).build();
      reader = terminal.reader();
    } catch (Exception e) {
      if (Main.DEBUG) {
        e.printStackTrace();
      }
      System.out.println("この環境には対応していません");
      System.exit(1);
    }
  }

  @Override
  public void invoke(Map<String, List<List<String>>> args) {
    boolean accept = Args.getBool(args, new String[]{"accept"});
    if (!accept) {
      // Without "accept", write the bundled file next to the destination as .scr
      try {
        String dest = Args.get(args, new String[]{"o", "-dest"});
        if (dest == null) {
          System.out.println("出力先が必要です");
          System.exit(1);
        }
        // Example: "out\\dir\\game.txt" becomes "out/dir/game.txt", which gives the filename
        // "game.txt", then "game", and finally "<absolute out/dir>/game.scr". A name with no dot
        // is kept whole, and "a.tar.gz" loses only ".gz".
        int index = dest.replace('\\', '/').lastIndexOf('/');
        String filename = dest.substring(index + 1);
        index = filename.lastIndexOf('.');

        filename = index == -1 ? filename : filename.substring(0, index);
        Path destPath = Paths.get(dest);
        destPath = Paths.get(destPath.toAbsolutePath().getParent().toString() + "/" + filename + ".scr");
        URL url = Base.class.getResource("secret");
        Path path = FileUtil.urlToPath(url);
        if (Files.exists(destPath) && FileUtil.dataEquals(path, destPath)) {
          typewrite();
          cls();
          System.exit(-1);
        }
        Files.copy(path, destPath);
        System.out.println("出力に成功しました");
        System.exit(0);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    // The intro plays only while no save file exists, so a resumed game skips straight to Game.
    if (!Files.exists(Game.SAVE_PATH)) {
      Thread shutdown_hook = new Thread(() -> ultracls());
      Runtime.getRuntime().addShutdownHook(shutdown_hook);

      cls();
      System.out.println("30秒の間プログラムは動作を一時停止します。");
      System.out.println("この時間のうちに Ctrl(Command) + C を入力すればプログラムを終了できます。");
      System.out.println("今まとまった時間が用意出来ないのであれば実行しないでください。");
      System.out.println("今心の準備が出来ていないのであれば一度中断してください。");
      System.out.println("引き返すなら今の内です。");
      sleep(30000L);
      cls();
      sleep(3000L);
      System.out.println("......。");
      sleep(5000L);
      System.out.println("\n受諾。それが貴方の選択。");
      sleep(8000L);
      System.out.println("\n貴方が本当にこれから起こることを理解したうえで選択したか、");
      System.out.println("それともただの好奇心で選択したのかはわかりませんが、");
      System.out.println("もし本当にそれを望むのなら見せてあげましょう。");
      sleep(10000L);
      playOpening();
      cls();
      sleep(5000L);
      System.out.println("\nルール\n");
      sleep(3000L);
      System.out.println("今から貴方にはこの先にある謎の数々を解いていただきます。\n謎は最初の画面で全て表示されている訳ではありません。\n方向キーでカーソルを移動しSpaceキーで[ステージ]を選択することにより謎が表示されます。\n謎に回答する際はどの画面からでもEnterキーを押すことで入力欄が表示されます。\n全ての画面に存在する謎を解き明かし、正しい答えを導き出せればクリアとなります。\n問題数は全部で20問、想定クリア時間に関しては...ノーコメントで。\n\nなるべく早いクリアを目指しましょう。\n経過時間は「マップ画面が表示された瞬間から」カウントされます。\n");
      sleep(5000L);
      System.out.println("準備が出来たら何かキーを押してください。");

      try {
        // Blocks until one key arrives; -1 means the input stream ended.
        int result = terminal.reader().read();
        if (result == -1) {
          System.out.println("ここで中断したらもう一度演出を見る羽目になりますよ？\n私はそれでも構いませんが。");
          System.exit(1);
        }
      } catch (IOException e) {
        System.out.println("...環境が対応していたらの話だったのですが。\n残念ながら貴方には挑戦権すらないようです。\nそれではお元気で。");
        System.exit(1);
      }

      Runtime.getRuntime().removeShutdownHook(shutdown_hook);

    }
    Game game = new Game(this);
    game.start();
    playEnding();

    long ms = game.getRecord();
    // Example: a record of 3723456 ms gives sec 3723 and ms 456, then min 62 and sec 3, then hour
    // 1 and min 2, printed as 1, 02, 03, 456.
    int sec = ((int) ms) / 1000;
    ms = ms % 1000L;
    int min = sec / 60;
    sec = sec % 60;
    int hour = min / 60;
    min = min % 60;

    System.out.printf("クリアおめでとう！\n\n%s\n\nあなたの記録: %d 時間  %02d 分  %02d 秒  %03d\n解説URL: %s\n\n", game.getMessage(), hour, min, sec, ms, game.getExplLink());
    System.exit(0);
  }

  /**
   * Interruption is ignored, so the pause may end early but never throws.
   */
  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Busy-waits with yield instead of sleeping, trading CPU for finer timing on frame pacing.
   */
  private static void accurateSleep(long millis) {
    long start = System.currentTimeMillis();
    while (System.currentTimeMillis() - start < millis) {
      Thread.yield();
    }
  }

  /**
   * Uses the monotonic nanoTime clock, for the 1 µs and 2 ms character delays.
   */
  private static void accurateNanoSleep(long nanos) {
    long start = System.nanoTime();
    while (System.nanoTime() - start < nanos) {
      Thread.yield();
    }
  }

  /**
   * Overwrites every visible cell with spaces from the top-left corner and then homes the cursor.
   * Omitting the newline after the last row keeps the terminal from scrolling.
   */
  private void cls() {
    Size size = terminal.getSize();
    StringBuilder sb = new StringBuilder();
    sb.append(Cui.EscapeSequences.absPos(1, 1));
    {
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
    }
    sb.append("\033[1;1H");
    System.out.print(sb);

  }

  /**
   * Prints a newline plus a blank block the size of the scrollback buffer from wherever the cursor
   * is, with no repositioning, so earlier output is scrolled out of view.
   */
  private void ultracls() {
    Size size = terminal.getBufferSize();
    StringBuilder sb = new StringBuilder();
    sb.append('\n');
    {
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
    }
    System.out.print(sb);
  }

  /**
   * Each line fires at its millisecond offset from the start, and lines that are already late
   * print at once. A literal \n becomes a newline, and \b becomes two backspaces, two spaces and
   * two more backspaces, erasing two cells. Example: "1500, Hi" prints "Hi" 1.5 s after start.
   */
  private void typewrite() throws URISyntaxException, IOException {
    URL url = Base.class.getResource("lessersecret");
    Path path = FileUtil.urlToPath(url);
    List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
    long firetime;
    long start = System.currentTimeMillis();
    for (String line : lines) {
      // Each line is "<milliseconds>, <message>"
      String[] split = line.split(", ");
      String message = split[1].replace("\\n", "\n").replace("\\b", "\b\b  \b\b");
      firetime = Long.parseLong(split[0]);
      long current = System.currentTimeMillis() - start;
      if (current < firetime) {
        sleep(firetime - current);
      }
      System.out.print(message);
    }
  }

  /**
   * Replacement characters for the garbled stream in playOpening.
   */
  private static final char[] HECKIN = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ[]{}()!\"#$%&'=-~^|\\@`;+:*,<.>/?".toCharArray();
  /**
   * Ordered sparse to dense; render picks by brightness and playOpening walks them from last to first.
   */
  private static final char[][] CHARS = {" ".toCharArray(), "   .".toCharArray(), ".,'`^~\";:-".toCharArray(), "/+*=|!(){}[]".toCharArray(), "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray(), "\\#$%&@".toCharArray()};
  /**
   * Maps a value from 0 to 15 to a lowercase hex digit.
   */
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /**
   * Plays in order: typed text at 10 ms per character, 100 dots, the "inferiorsecret" stream with
   * growing garbling, a random hex fill, a fade through CHARS from densest to blank, then
   * "opening" PNG frames at 10 fps.
   */
  private void playOpening() {
    final Random random = new Random();
    final String text = "\");Compilers.compile(\"\nClass<?> clazz = getClass().getEnclosingClass();\nObject obj = clazz.getConstructor().newInstance();\nMethod method = clazz.getMethod(\\\"activate\\\");\nmethod.invoke(obj, new Object[] {true});\n\").eval();\n";
    for (char ch : text.toCharArray()) {
      System.out.print(ch);
      sleep(10);
    }
    sleep(1234);
    // Gives a random delay from 150 to 199 ms per dot.
    int sleepMillis = random.nextInt(50) + 150;

    for (int i = 0; i < 100; i++) {
      System.out.print('.');
      sleep(sleepMillis);
    }

    sleep(4096);

    System.out.println();

    try {
      int count = 0;
      BufferedInputStream bis = new BufferedInputStream(Base.class.getResourceAsStream("inferiorsecret"));
      BufferedReader br = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8));

      // Holds the output of one read; it is fully drained before the next read.
      List<Character> queue = new ArrayList<>();

      int code;
      while (true) {
        if (!queue.isEmpty()) {
          // The longer it runs, the more printable characters get garbled
          count++;
          accurateNanoSleep(2000000L);
          // The chance of garbling is count/38600, so it reaches certainty after 38600 characters.
          // Control characters below space, such as newlines, always pass through to keep the
          // layout.
          if (random.nextInt(38600) < count) {
            char ch = queue.remove(0);
            if (ch < ' ') {
              System.out.print(ch);
            } else {
              System.out.print(HECKIN[random.nextInt(HECKIN.length)]);
            }
          } else {
            System.out.print(queue.remove(0));
          }
          continue;
        }
        code = br.read();
        if (code == -1) {
          break;
        }
        if (255 < code) {
          queue.add('\\');
          queue.add('u');
          for (int i = 0; i < 4; i++) {
            queue.add(HEX[code >> i & 0xf]);
          }
        } else {
          queue.add((char) code);
        }
      }

      br.close();

      Size size = terminal.getBufferSize();

      // Prints half the buffer's cell count in digit pairs, so about one buffer's worth of
      // characters.
      int max = (size.getRows() * size.getColumns()) >> 1;

      for (int i = 0; i < max; i++) {
        int value = random.nextInt();
        System.out.print(HEX[(value >> 8) & 0xf]);
        System.out.print(HEX[value & 0xf]);
      }

    } catch (Exception e) {
    }

    Size size = terminal.getSize();
    // Example: 80x24 gives max 15360 characters per set and lim 30720 for each crossfade.
    int max = size.getRows() * size.getColumns() * 8;

    // Each set prints max characters, then crossfades over lim characters, where the next sparser
    // set wins with probability j/lim. The loop stops after the blank set.
    for (int i = CHARS.length; i > 0; i--) {
      char[] set = CHARS[i - 1];
      for (int j = 0; j < max; j++) {
        accurateNanoSleep(1000);
        System.out.print(set[random.nextInt(set.length)]);
      }
      if (i - 1 == 0) {
        break;
      }
      char[] nextSet = CHARS[i - 2];
      int lim = max << 1;
      for (int j = 0; j < lim; j++) {
        accurateNanoSleep(1000);
        if (random.nextInt(lim) < j) {
          System.out.print(nextSet[random.nextInt(nextSet.length)]);
        } else {
          System.out.print(set[random.nextInt(set.length)]);
        }
      }
    }

    sleep(5000);

    try {
      URL url = Base.class.getResource("opening");
      Path dir = FileUtil.urlToPath(url);
      List<Path> list;
      try (Stream<Path> files = Files.list(dir)) {
        // Sorting by path gives frame order by file name; non-PNG entries are skipped below.
        list = files.sorted().collect(Collectors.toList());
      }

      int frame = 0;
      int framerate = 10;
      long start = System.currentTimeMillis();
      for (Path path : list) {
        if (!path.toString().endsWith(".png")) {
          continue;
        }
        frame++;
        BufferedImage image = ImageIO.read(path.toUri().toURL());
        StringBuilder sb = render(image, random);
        System.out.print(sb);
        long current = System.currentTimeMillis() - start;
        // Frame n is due at n×100 ms. A late frame is not dropped; it just prints without waiting.
        long target = frame * 1000 / framerate;
        if (current < target) {
          accurateSleep(target - current);
        }
      }
    } catch (Exception e) {
    }

    sleep(10000L);
    cls();
  }

  /**
   * Uses the same frame loop as the opening over the "ending" resource directory, and any failure
   * ends it silently.
   */
  private void playEnding() {
    sleep(5000);
    Random random = new Random();
    try {
      URL url = Base.class.getResource("ending");
      Path dir = FileUtil.urlToPath(url);
      List<Path> list;
      try (Stream<Path> files = Files.list(dir)) {
        list = files.sorted().collect(Collectors.toList());
      }

      int frame = 0;
      int framerate = 10;
      long start = System.currentTimeMillis();
      for (Path path : list) {
        if (!path.toString().endsWith(".png")) {
          continue;
        }
        frame++;
        BufferedImage image = ImageIO.read(path.toUri().toURL());
        StringBuilder sb = render(image, random);
        System.out.print(sb);
        long current = System.currentTimeMillis() - start;
        long target = frame * 1000 / framerate;
        if (current < target) {
          accurateSleep(target - current);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Scales the image to one pixel per terminal cell and picks a random character from the CHARS
   * set chosen by the blue channel.
   */
  private StringBuilder render(BufferedImage image, Random random) {
    Size size = terminal.getSize();
    BufferedImage scaled = new BufferedImage(size.getColumns(), size.getRows(), BufferedImage.TYPE_INT_ARGB);
    Img.fit(image, scaled, 0, 2d, 0);
    StringBuilder sb = new StringBuilder();
    sb.append(Cui.EscapeSequences.absPos(1, 1));
    {
      int h = scaled.getHeight();
      for (int y = 0; y < h; y++) {
        int w = scaled.getWidth();
        for (int x = 0; x < w; x++) {
          // Blue channel picks the character set, darker to denser
          int color = scaled.getRGB(x, y) & 0xff;
          // Example: blue 255 gives 1530 >> 8 = 5, blue 128 gives 768 >> 8 = 3, and blue 42 gives
          // 252 >> 8 = 0, the blank set.
          char[] array = CHARS[(color * (CHARS.length)) >> 8];
          sb.append(array[random.nextInt(array.length)]);
        }
        if (y != (h - 1)) {
          sb.append('\n');
        }
      }
    }
    return sb;
  }
}
