package in.srain.cube.views.ptr.indicator;

import in.srain.cube.util.CLog;

/**
 * Pulls beyond the press point follow a tension curve around n, which is four fifths of the header
 * height.
 */
public final class TensionIndicator extends Indicator {

  /**
   * Below the press point the drag counts half: k=0.5 turns a 100px drag into 50.
   */
  private float k = 0.5f;
  private float l;
  private float m;
  private float o;
  private int p;
  private float n = 0f;
  /**
   * -1 means no rate was saved, and getOverDragPercent falls back to mCurrentPos/n.
   */
  private float q = -1f;

  @Override public void onRelease() {
    super.onRelease();
    p = mCurrentPos;
    q = o;
  }

  @Override public void onPressDown(float x, float y) {
    super.onPressDown(x, y);
    l = y;
    // m is the position at press time, so a new drag continues from where the header already is.
    m = mCurrentPos;
  }

  @Override protected final void processOnMove(float x, float y, float offsetX, float offsetY) {
    // Above the press point, the plain damped movement of the parent applies.
    if (y < l) {
      super.processOnMove(x, y, offsetX, offsetY);
    } else {
      float offset = y - l;
      offset = offset * k + m;
      // n stays 0 until setHeaderHeight(int) runs, so that must come first.
      float rate = offset / n;
      CLog.b("processOnMove: %s %s %s", rate, offset, m);
      // A negative rate stops vertical movement.
      if (rate < 0) {
        setOffset(offsetX, 0);
        return;
      }
      o = rate;
      // The rate is capped at 1, so beyond n the target grows only by extra.
      rate = Math.min(1f, Math.abs(rate));
      float extraOS = offset - n;
      // limit the max dragging
      float tensionPercent = Math.max(0, Math.min(extraOS, n * 2) / n);
      float tensionSlingshotPercent = tensionPercent / 4;
      float slingshotDist = n * 2 / 2;
      float extra =
        (float) (tensionSlingshotPercent - Math.pow(tensionSlingshotPercent, 2)) * slingshotDist;
      int targetY = (int) ((n * rate) + extra);
      // setOffset takes the change from the current position mCurrentPos, not the absolute target.
      int change = targetY - mCurrentPos;
      setOffset(x, change);
    }
  }

  @Override public void onUIRefreshComplete() {
    p = mCurrentPos;
    q = getOverDragPercent();
  }

  @Override public void setHeaderHeight(int height) {
    super.setHeaderHeight(height);
    // Example: height 100 gives n=80.
    n = height * 4f / 5;
  }

  @Override public int getOffsetToRefresh() {
    // Both thresholds are n, which overrides the ratio and mOffsetToKeepHeaderWhileLoading from
    // Indicator.
    return (int) n;
  }

  @Override public int getOffsetToKeepHeaderWhileLoading() {
    return (int) n;
  }

  public final float getOverDragPercent() {
    // While touched, this returns the last drag rate. Otherwise it scales the rate saved at
    // release by mCurrentPos/p, or returns mCurrentPos/n if nothing was saved.
    if (mIsUnderTouch) {
      return o;
    } else {
      if (q <= 0) {
        return 1f * mCurrentPos / (int) n;
      } else {
        return q * mCurrentPos / p;
      }
    }
  }
}
