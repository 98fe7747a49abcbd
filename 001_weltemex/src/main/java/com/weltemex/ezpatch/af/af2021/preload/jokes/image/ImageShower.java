/*
 * Picks a random entry from the image resource folder packaged next to the bundled icon and draws
 * it in the terminal as coloured blocks. show() opens the jar as a zip file system and lists that
 * folder. If the pick is a subfolder, each file in it is drawn in sorted order; otherwise the
 * single image is drawn and then held on screen. showImage() first waits until the jline Terminal
 * is large enough and then prints one frame built from ANSI 24-bit background colours.
 */
package com.weltemex.ezpatch.af.af2021.preload.jokes.image;

import com.weltemex.ezpatch.af.af2021.preload.jokes.SysUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.jline.terminal.Terminal;

public class ImageShower {

    /**
     * The terminal is polled for its current size so that the image fits before it is drawn.
     */
    Terminal terminal;

    public ImageShower(Terminal terminal) {
        this.terminal = terminal;
    }

    public void show() {
        try {
            // jar内の画像をファイルシステムとして参照できるようにする
            Map<String, String> env = new HashMap<>();
            // A resource inside a jar has a URI like "jar:file:...!/path". Splitting it on "!"
            // gives the archive URI for the zip file system and the entry path inside it.
            String[] array = this.getClass().getResource("res/TUSB_icon.png").toURI().toString().split("!");
            FileSystem fs = FileSystems.newFileSystem(URI.create(array[0]), env);
            Path res = fs.getPath(array[1]).getParent();
            // 表示する画像をランダムで選択
            List<Path> files;
            try (Stream<Path> list = Files.list(res)) {
                files = list.collect(Collectors.toList());
            }
            // The candidates are whatever the resource folder holds, so the icon file itself can
            // also be picked.
            Path target = files.get(new Random().nextInt(files.size()));
            if (Files.isDirectory(target)) {
                // フォルダの場合は配下の全ファイルを表示
                try (Stream<Path> list = Files.list(target)) {
                    // Sorting fixes the display order of a folder's frames. The next image is
                    // drawn only after showImage returns.
                    list.sorted().forEach(s -> {
                        try (InputStream in = Files.newInputStream(s)) {
                            showImage(ImageIO.read(in));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                }
                System.out.println();
            } else {
                // ファイルの場合はそのまま表示
                BufferedImage img;
                try (InputStream in = Files.newInputStream(target)) {
                    img = ImageIO.read(in);
                }
                showImage(img);
                // Only a single image gets this pause. Folder frames follow each other directly.
                SysUtil.sleep(10000);
                System.out.println();
            }
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 一枚の画像を表示する
     *
     * @param img 表示する画像
     */
    void showImage(BufferedImage img) {

        // 表示する画像のサイズ
        int wi = img.getWidth();
        int hi = img.getHeight();
        // These start at 0, so the first poll always counts as a size change.
        int wc = 0;
        int hc = 0;

        // コンソールウィンドウのサイズ調整
        while (true) {
            SysUtil.sleep(100);
            int width = terminal.getWidth();
            int height = terminal.getHeight();

            // 変更がない場合は再調整不要
            if ((wc == width) & (hc == height)) {
                // An unchanged size that is still too small is neither re-checked nor redrawn, so
                // the warning stays on screen until the user resizes.
                continue;
            }

            wc = width;
            hc = height;

            // 問題なければ画像表示に移行
            if ((wc >= wi * 2) & (hc >= hi + 1)) {
                break;
            }

            // 画面狭すぎ
            System.out.print(SysUtil.cls().append(
                    "画面が狭すぎます\nウィンドウサイズをもっと広くしてください\n\n"
                            + "現在のサイズ: " + wc + "x" + hc + "\n" +
                            "必要なサイズ: " + (wi * 2) + "x" + (hi + 1) + "\n\n" +
                            "ヒント: フルスクリーンでも足りない場合Ctrl+スクロールで縮小/拡大できます"
                                                                                                           +
                                                                                                           "\n"
            ).toString());
        }

        StringBuilder sb = SysUtil.cls();
        int[] cb = new int[3];
        int[] color = new int[3];

        for (int y = 0; y < hi; y++) { // Y主体のループ
            // The escape at the end of each row clears the background. Resetting the cache to -1
            // makes the first pixel of every row emit its colour again.
            Arrays.fill(cb, -1);
            sb.append('\n');
            for (int x = 0; x < wi; x++) { // X主体のループ
                int rgb = img.getRGB(x, y);
                int a = (rgb & 0xff_000000) >>> 24;
                // Channels are premultiplied by alpha, so transparent pixels become black. For
                // example, red 200 at alpha 128 gives 200*128/255 = 100.
                color[0] = ((rgb & 0x0ff_0000) >>> 16) * a / 0xff;
                color[1] = ((rgb & 0x0ff_00) >>> 8) * a / 0xff;
                color[2] = (rgb & 0x0ff) * a / 0xff;
                if (Arrays.equals(cb, color)) {
                    sb.append("  "); // 前のピクセルと同じであれば単に空白文字(パフォーマンス向上)
                } else {
                    // The color array is reused for every pixel, so the cache needs its own copy.
                    // Without it, the equality check would always match.
                    cb = color.clone();
                    // 背景色をRGBで指定(ANSIエスケープ詳細はググってくらさい)
                    sb.append("\u001b[48;2;" + color[0] + ';' + color[1] + ';' + color[2] + "m  ");
                }

            }
            sb.append("\u001b[m");
        }

        sb.append("\nImage by (C)TUSB");
        System.out.print(sb.toString());
    }

}
