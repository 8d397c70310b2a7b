/*
 * Formats a message only when the static level a is at most the method's threshold, 0, 1 or 2; a
 * and b also need arguments.
 */
package in.srain.cube.util;

public final class CLog {
  private static int a = 0;

  // the formatted message is not written anywhere
  public static void a(String format, Object... args) {
    if (a <= 0 && args.length > 0) {
      String.format(format, args);
    }
  }

  public static void b(String format, Object... args) {
    if (a <= 1 && args.length > 0) {
      String.format(format, args);
    }
  }

  public static void c(String format, Object... args) {
    if (a <= 2) {
      String.format(format, args);
    }
  }
}
