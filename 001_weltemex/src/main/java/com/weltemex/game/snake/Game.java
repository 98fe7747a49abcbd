/*
 * Runs a terminal snake game on a w×h grid with a fixed number of food items. Each field cell
 * stores how many more ticks a body segment stays; the head gets the current length, and every
 * tick without food decrements all positive cells, so the tail vanishes by itself and eating grows
 * the snake by skipping one decrement. start loops on a timer, takes one queued direction from
 * KeyChecker per tick, moves the head, checks walls and collisions, and calls render to overwrite
 * the previous frame in place. The score is length minus the initial length.
 */
package com.weltemex.game.snake;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jline.terminal.Terminal;

public class Game {
    Terminal terminal;
    int[][] field;
    int[] pos;
    int[] field_size;
    /**
     * Directions are 0 up, 1 right, 2 down and 3 left, the same codes KeyChecker queues.
     */
    int facing;
    int food_count;
    int[][] food_pos;
    int length;
    /**
     * Tick delay in milliseconds; it starts at 400 and shrinks as food is eaten.
     */
    int wait;
    Random random = new Random();
    int initial_length = 3;
    /**
     * Number of lines the last frame printed, used to move the cursor back before the next frame.
     */
    int line;

    public Game(int w, int h, int foods, Terminal terminal) {
        this.terminal = terminal;
        // Rejects sizes whose cell count exceeds int range or is negative, since getNewFoodPos
        // sizes its lists by w*h; for example 50000×50000 is refused.
        if (Integer.MAX_VALUE < (long)w * (long)h) throw new IllegalArgumentException();
        if ((long) w * (long) h < 0) throw new IllegalArgumentException();
        field_size= new int[2];
        field_size[0] = w;
        field_size[1] = h;
        length = initial_length;
        pos = new int[2];
        field = new int[field_size[0]][field_size[1]];
        for (int x = 0; x < field_size[0]; x++) {
            for (int y = 0; y < field_size[1]; y++) {
                field[x][y] = 0;
            }
        }
        pos[0] = field_size [0] / 2;
        pos[1] = field_size[1] / 2;
        field[pos[0]][pos[1]] = length;
        facing = 0;
        food_count = foods;
        // Every slot starts at (-1,-1), so getNewFoodPos, which skips cells holding food, finds no
        // cell matching a slot that is not yet placed.
        food_pos = new int[food_count][2];
        for (int i = 0; i < food_count; i++) {
            food_pos[i][0] = -1;
            food_pos[i][1] = -1;
        }
        for (int i = 0; i < food_count; i++) {
            food_pos[i] = getNewFoodPos();
        }
        wait = 400;
    }

    public int start() {
        KeyChecker kc = new KeyChecker(terminal);
        Thread thread = new Thread(kc::checkKey);
        thread.start();
        render();
        while (true) {
            try {
                // Sleeping first makes wait the time between moves; an interrupt simply starts the
                // sleep over.
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                continue;
            }
            int index;
            // Finds which food, if any, lies under the head; index equals food_count when none
            // does.
            for (index = 0; index < food_count && !(pos[0] == food_pos[index][0] & pos[1] == food_pos[index][1]); index++);
            if (food_count == index) {
                // With no food eaten, every segment ages by one tick, so the tail cell reaching 0
                // is freed and the length stays fixed.
                for (int x = 0; x < field_size[0]; x++) {
                    for (int y = 0; y < field_size[1]; y++) {
                        if (field[x][y] > 0) field[x][y]--;
                    }
                }
            } else {
                // Clearing the eaten slot stops it from blocking its own cell while a new place is
                // drawn.
                food_pos[index][0] = -1;
                try {
                    food_pos[index] = getNewFoodPos();
                } catch (IllegalStateException e) {
                    gameover();
                    break;
                }
                length++;
                if (10 < wait) {
                    // Each food speeds the game by 5%: 400 becomes 380, then 361, and so on down
                    // to the 10 ms floor.
                    wait = (int)( wait * 0.95);
                    if (wait < 10) wait = 10;
                }
            }
            int newfacing = KeyChecker.get();
            // A new direction is ignored when it differs from the current one by 2, because that
            // would reverse onto the body.
            if (newfacing != -1 && !(facing - newfacing == 2 | facing - newfacing == -2)) facing = newfacing;
            if (facing == 0) {
                if (pos[1] == 0) {
                    gameover();
                    break;
                }
                pos[1]--;
            }
            if (facing == 1) {
                if (pos[0] == field_size[0] - 1) {
                    gameover();
                    break;
                }
                pos[0]++;
            }
            if (facing == 2) {
                if (pos[1] == field_size[1] - 1) {
                    gameover();
                    break;
                }
                pos[1]++;
            }
            if (facing == 3) {
                if (pos[0] == 0) {
                    gameover();
                    break;
                }
                pos[0]--;
            }
            // Any positive cell at the new head is body, so running into it ends the game.
            if (field[pos[0]][pos[1]] != 0) {
                gameover();
                break;
            }
            field[pos[0]][pos[1]] = length;
            // Also marks the cell mirrored through the board's centre with the same lifetime.
            field[field_size[0] - pos[0] - 1][field_size[1] - pos[1] - 1] = length;
            
            render();
        }
        kc.destroy();
        thread.interrupt();
        // Stops the key thread and returns the score, which is the number of foods eaten.
        return length - initial_length;
    }

    /**
     * Picks a random empty cell that holds no food, or throws IllegalStateException when there is
     * none.
     */
    int[] getNewFoodPos() {
        List<Integer> posX = new ArrayList<>(field_size[0] * field_size[1]);
        List<Integer> posY = new ArrayList<>(field_size[0] * field_size[1]);
        for (int x = 0; x < field_size[0]; x++) {
            for (int y = 0; y < field_size[1]; y++) {
                if (field[x][y] <= 0) {
                    boolean hasFood = false;
                    for (int[] pos : food_pos) if (pos[0] == x & pos[1] == y) {
                        hasFood = true;
                        break;
                    }
                    if (!hasFood) {
                        posX.add(x);
                        posY.add(y);
                    }
                }
            }
        }
        if (posX.size() == 0) throw new IllegalStateException();
        int index = random.nextInt(posX.size());
        int[] result = new int[2];
        result[0] = posX.get(index);
        result[1] = posY.get(index);
        return result;
    }

    void gameover() {
        System.out.println("  GAME OVER");
    }

    /**
     * Builds the whole frame in one string and prints it at once; each cell is two characters
     * wide, "[]" for body, "<>" for food and blanks otherwise.
     */
    synchronized void render() {
        StringBuilder screen = new StringBuilder();
        // ANSI ESC[nF moves the cursor up n lines to the start of the line, so the new frame
        // overwrites the last one.
        if (line != 0) screen.append(String.format("\u001b[%sF", line)); 
        line = 0;
        screen.append("  ");
        for (int i = 0; i < field_size[0] + 2; i++) screen.append("##");
        screen.append('\n');
        line++;
        for (int y = 0; y < field_size[1]; y++) {
            screen.append("  ##");
            for (int x = 0; x < field_size[0]; x++) {
                if (field[x][y] > 0) screen.append("[]");
                else {
                    boolean hasFood = false;
                    for (int[] pos : food_pos) if (x == pos[0] & y == pos[1]) {
                        screen.append("<>");
                        hasFood = true;
                        break;
                    }
                    if (!hasFood) screen.append("  ");
                }
            }
            screen.append("##\n");
            line++;
        }
        screen.append("  ");
        for (int i = 0; i < field_size[0] + 2; i++) screen.append("##");
        screen.append("\n\n")
            .append("  SCORE: " + (length - initial_length) + "\n")
            .append("  SPEED: " + Math.floor(10000 / (double) wait) / 10  + "\n\n");
        // The bottom border, blank line, score line and speed line with its trailing blank add
        // five lines.
        line += 5;
        System.out.print(screen);
    }
}
