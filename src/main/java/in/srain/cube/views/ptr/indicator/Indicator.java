package in.srain.cube.views.ptr.indicator;

import android.graphics.PointF;

public class Indicator {
  /**
   * This is 0 until setHeaderHeight or a setter computes it.
   */
  protected int mOffsetToRefresh = 0;
  public int mHeaderHeight;
  private PointF mPtLastMove = new PointF();
  public float mOffsetX;
  public float mOffsetY;
  public int mCurrentPos = 0;
  public int e = 0;
  private int mPressedPos = 0;
  public float mRatioOfHeaderHeightToRefresh = 1.2f;
  /**
   * This must not be 0, since vertical moves are divided by it.
   */
  public float mResistance = 1.7f;
  public boolean mIsUnderTouch = false;
  public int mOffsetToKeepHeaderWhileLoading = -1;

  public void onRelease() {
    // Only the touch flag is cleared; positions are kept.
    mIsUnderTouch = false;
  }

  public final void setRatioOfHeaderHeightToRefresh(float ratio) {
    mRatioOfHeaderHeightToRefresh = ratio;
    // Example: mHeaderHeight=100 and mRatioOfHeaderHeightToRefresh=1.2 give mOffsetToRefresh=120.
    mOffsetToRefresh = (int) (mHeaderHeight * mRatioOfHeaderHeightToRefresh);
  }

  public void onPressDown(float x, float y) {
    mIsUnderTouch = true;
    // mPressedPos keeps mCurrentPos at press time so hasMovedAfterPressedDown() can tell whether the
    // position moved since.
    mPressedPos = mCurrentPos;
    mPtLastMove.set(x, y);
  }

  protected void processOnMove(float x, float y, float offsetX, float offsetY) {
    // Vertical drag is damped by mResistance. With mResistance=1.7, a 17px move becomes 10px.
    setOffset(offsetX, offsetY / mResistance);
  }

  public final void setOffsetToRefresh(int offset) {
    this.mRatioOfHeaderHeightToRefresh = this.mHeaderHeight * 1f / offset;
    this.mOffsetToRefresh = offset;
  }

  public void onUIRefreshComplete() {

  }

  public final void onMove(float x, float y) {
    float offsetX = x - mPtLastMove.x;
    // Deltas are taken from the previous event, and mPtLastMove is updated afterwards.
    float offsetY = y - mPtLastMove.y;
    processOnMove(x, y, offsetX, offsetY);
    mPtLastMove.set(x, y);
  }


  public void setHeaderHeight(int headerHeight) {
    this.mHeaderHeight = headerHeight;
    // The stored ratio is kept and the offset follows the new height, e.g. ratio 1.2 and height 50
    // give 60.
    mOffsetToRefresh = (int) (mRatioOfHeaderHeightToRefresh * mHeaderHeight);
  }

  public int getOffsetToRefresh() {
    return mOffsetToRefresh;
  }

  protected final void setOffset(float x, float y) {
    mOffsetX = x;
    mOffsetY = y;
  }

  public final boolean hasLeftStartPosition() {
    // Strictly positive only; 0 is the start position.
    return mCurrentPos > 0;
  }

  public final boolean hasMovedAfterPressedDown() {
    return mCurrentPos != mPressedPos;
  }

  public final boolean isInStartPosition() {
    return mCurrentPos == 0;
  }

  public final boolean isOverOffsetToKeepHeaderWhileLoading() {
    // This is strictly greater, so sitting exactly at the keep offset does not count.
    return mCurrentPos > getOffsetToKeepHeaderWhileLoading();
  }

  public int getOffsetToKeepHeaderWhileLoading() {
    // mOffsetToKeepHeaderWhileLoading overrides mHeaderHeight when it is 0 or more; -1 means unset.
    if (mOffsetToKeepHeaderWhileLoading >= 0) {
      return mOffsetToKeepHeaderWhileLoading;
    } else {
      return mHeaderHeight;
    }
  }

  public final float getCurrentPercent() {
    // Avoids dividing by zero before the header height is known.
    if (mHeaderHeight == 0) return 0;
    // Example: mCurrentPos=50 and mHeaderHeight=100 give 0.5; past the header the value exceeds 1.
    return mCurrentPos * 1.0f / mHeaderHeight;
  }
}
