package in.srain.cube.views.ptr.indicator;

import in.srain.cube.util.CLog;

/**
 * Pulls beyond the press point follow a tension curve around n, which is four fifths of the header
 * height.
 */
public final class TensionIndicator extends Indicator {

  private float k = 0.5f;
  private float l;
  private float m;
  private float o;
  private int p;
  private float n = 0f;
  private float q = -1f;

  @Override public void a() {
    super.a();
    p = d;
    q = o;
  }

  @Override public void a(float x, float y) {
    super.a(x, y);
    l = y;
    m = d;
  }

  @Override protected final void a(float deltX, float deltY, float dx, float dy) {
    // Above the press point, the plain damped movement of the parent applies.
    if (deltY < l) {
      super.a(deltX, deltY, dx, dy);
    } else {
      float offset = deltY - l;
      offset = offset * k + m;
      // n stays 0 until b(int) runs, so that must come first.
      float rate = offset / n;
      CLog.b("processOnMove: %s %s %s", rate, offset, m);
      // A negative rate stops vertical movement.
      if (rate < 0) {
        c(dx, 0);
        return;
      }
      o = rate;
      rate = Math.min(1f, Math.abs(rate));
      float extraOS = offset - n;
      // limit the max dragging
      float tensionPercent = Math.max(0, Math.min(extraOS, n * 2) / n);
      float tensionSlingshotPercent = tensionPercent / 4;
      float slingshotDist = n * 2 / 2;
      float extra =
        (float) (tensionSlingshotPercent - Math.pow(tensionSlingshotPercent, 2)) * slingshotDist;
      int targetY = (int) ((n * rate) + extra);
      // c takes the change from the current position d, not the absolute target.
      int change = targetY - d;
      c(deltX, change);
    }
  }

  @Override public void b() {
    p = d;
    q = j();
  }

  @Override public void b(int height) {
    super.b(height);
    // Example: height 100 gives n=80.
    n = height * 4f / 5;
  }

  @Override public int c() {
    return (int) n;
  }

  @Override public int h() {
    return (int) n;
  }

  public final float j() {
    // While touched, this returns the last drag rate. Otherwise it scales the rate saved at
    // release by d/p, or returns d/n if nothing was saved.
    if (i) {
      return o;
    } else {
      if (q <= 0) {
        return 1f * d / (int) n;
      } else {
        return q * d / p;
      }
    }
  }
}
