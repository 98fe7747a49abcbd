/*
 * Has an empty entry point that does nothing when run.
 */
package com.weltemex.ezpatch.af.af2023;

public class Debug {
  public static void main(String[] args) {
  }
}
