/*
 * Loops forever, redrawing a fake update screen every 100 sleep units with a spinning bar and a
 * percentage. Progress counts in tenths of a percent and rises by one step after each random
 * 3000–3999 ms wait, stopping at 99.7%. The public field time exposes the elapsed milliseconds to
 * other code.
 */
package com.weltemex.ezpatch.af.af2021.preload.jokes.update;

import com.weltemex.ezpatch.af.af2021.preload.jokes.SysUtil;

import java.util.Random;

public class Update {

    /**
     * Elapsed milliseconds since start() began. It is updated on every redraw.
     */
    public static long time;
    private static final String[] ANIME = {"[          ]", "[>         ]", "[ >        ]", "[  >       ]",
            "[>  >      ]", "[ >  >     ]", "[  >  >    ]",
            "[>  >  >   ]", "[ >  >  >  ]", "[  >  >  > ]",
            "[   >  >  >]", "[    >  >  ]", "[     >  > ]",
            "[      >  >]", "[       >  ]", "[        > ]",
            "[         >]", "[          ]"};

    public static void start() {
        int frame = 0;
        int current = -1; // 進捗(0.1%単位)
        // Starting at 0 makes the first pass advance current from -1 to 0, so the first frame
        // shows 0.0%.
        long waitto = 0;
        long start = System.currentTimeMillis();
        Random random = new Random();
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // An interrupted sleep skips that frame's redraw and simply sleeps again.
                continue;
            }
            if (waitto < System.currentTimeMillis()) {
                // 進捗を進める
                if (current < 997) {
                    current++;
                }
                // 3000ms-4000ms待つ
                waitto = System.currentTimeMillis() + random.nextInt(1000) + 3000;

            }
            time = System.currentTimeMillis() - start;
            StringBuilder sb = SysUtil.cls();
            sb.append(" 重要な大型アップデートを行っています\n" +
                              " ソフトウェアを途中で終了しないでください...... ");
            sb.append(" " + ANIME[frame] + " " + (current / 10.0) + "%\n");
            System.out.print(sb);
            frame++;
            // The frame index wraps after the 18th frame, so the animation repeats.
            if (frame == ANIME.length) {
                frame = 0;
            }
        }
    }
}
