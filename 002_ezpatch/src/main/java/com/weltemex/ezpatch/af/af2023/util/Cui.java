package com.weltemex.ezpatch.af.af2023.util;

/**
 * Terminal (ANSI) helpers.
 */
public class Cui {

  private Cui() {
    throw new UnsupportedOperationException();
  }

  public static class EscapeSequences {

    /** The leading digit of an SGR colour parameter. */
    public enum Target {
      BACKGROUND(4);

      private final int code;

      Target(int code) {
        this.code = code;
      }
    }

    /** The trailing digit of an SGR colour parameter. */
    public enum StandardColor {
      YELLOW(3);

      private final int code;

      StandardColor(int code) {
        this.code = code;
      }
    }

    private EscapeSequences() {
      throw new UnsupportedOperationException();
    }

    /** Moves the cursor to column x, row y (1-based). */
    public static String absPos(int x, int y) {
      return "\033[" + y + ";" + x + "H";
    }

    /** Moves the cursor to column x (1-based) of its row. */
    public static String absX(int x) {
      return "\033[" + x + "G";
    }

    public static String color(Target target, StandardColor color) {
      return "\033[" + target.code + color.code + "m";
    }

    /** 24-bit colour. */
    public static String color(Target target, int r, int g, int b) {
      return "\033[" + target.code + "8;2;" + r + ";" + g + ";" + b + "m";
    }

    /** Ends what the colour calls set. */
    public static String accent() {
      return "\033[0m";
    }
  }
}
