/*
 * Prints a message to standard output prefixed with the current seconds in brackets, building the
 * line in one shared static buffer that is emptied on each call.
 */
package app.sprite;

import util.Utils;

public final class Logger {
  private static StringBuffer buffer = new StringBuffer();

  public static void log(String text) {
    buffer.setLength(0);
    buffer.append("[").append(Utils.currentSeconds()).append("] ").append(text);
    System.out.println(buffer.toString());
  }
}
