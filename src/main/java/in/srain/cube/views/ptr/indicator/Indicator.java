package in.srain.cube.views.ptr.indicator;

import android.graphics.PointF;

public class Indicator {
  protected int a = 0;
  public int f;
  private PointF k = new PointF();
  public float b;
  public float c;
  public int d = 0;
  public int e = 0;
  private int l = 0;
  public float g = 1.2f;
  public float h = 1.7f;
  public boolean i = false;
  public int j = -1;

  public void a() {
    i = false;
  }

  public final void a(float ratio) {
    g = ratio;
    // Example: f=100 and g=1.2 give a=120.
    a = (int) (f * g);
  }

  public void a(float x, float y) {
    i = true;
    // l keeps d at press time so e() can tell whether the position moved since.
    l = d;
    k.set(x, y);
  }

  protected void a(float x, float y, float offsetX, float offsetY) {
    // Vertical drag is damped by h. With h=1.7, a 17px move becomes 10px.
    c(offsetX, offsetY / h);
  }

  public final void a(int currentPos) {
    this.g = this.f * 1f / currentPos;
    this.a = currentPos;
  }

  public void b() {

  }

  public final void b(float x, float y) {
    float offsetX = x - k.x;
    // Deltas are taken from the previous event, and k is updated afterwards.
    float offsetY = y - k.y;
    a(x, y, offsetX, offsetY);
    k.set(x, y);
  }


  public void b(int headerHeight) {
    this.f = headerHeight;
    a = (int) (g * f);
  }

  public int c() {
    return a;
  }

  protected final void c(float x, float y) {
    b = x;
    c = y;
  }

  public final boolean d() {
    return d > 0;
  }

  public final boolean e() {
    return d != l;
  }

  public final boolean f() {
    return d == 0;
  }

  public final boolean g() {
    return d > h();
  }

  public int h() {
    // j overrides f when it is 0 or more; -1 means unset.
    if (j >= 0) {
      return j;
    } else {
      return f;
    }
  }

  public final float i() {
    // Avoids dividing by zero before the header height is known.
    if (f == 0) return 0;
    return d * 1.0f / f;
  }
}
