/*
 * Converts sizes to pixels from static fields that callers must set first.
 */
package in.srain.cube.views.ptr.util;

public final class LocalDisplay {

  public static int a;
  public static int b;
  public static int d;
  public static int e;
  public static float c;
  public static boolean f;

  public static int dp2px(float dip) {
    // Adds 0.5 before truncating to round: c=2 and dip=10.3 give 21.
    return (int) (c * dip + 0.5f);
  }

  public static int designedDP2px(float designPX) {
    // Scales by d/320 first: d=480 turns 10 into 15.
    if (d != 320)
      return dp2px(designPX * d / 320f);
     else
      return dp2px(designPX);
  }

}
