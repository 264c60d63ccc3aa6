/*
 * An abstract base whose subclasses supply most behaviour through abstract methods. Unless
 * overridden, a, g, k and l return false, i does nothing and v returns null. The nested a_3 layout
 * params add one int, a, to the margin params.
 */
package e;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;

public abstract class a_2 {

  public boolean a() {
    return false;
  }

  public abstract boolean b();

  public abstract void c(boolean flag);

  public abstract int d();

  public abstract Context e();

  public abstract void f();

  public boolean g() {
    return false;
  }

  public abstract void h();

  public void i() {
  }

  public abstract boolean j(int keyCode, KeyEvent event);

  public boolean k(KeyEvent event) {
    return false;
  }

  public boolean l() {
    return false;
  }

  public abstract void m(boolean flag);

  public abstract void n(boolean flag);

  public abstract void o();

  public abstract void p(int value);

  public abstract void q(boolean flag);

  public abstract void r(boolean flag);

  public abstract void s(String text);

  public abstract void t(CharSequence text);

  public abstract void u();

  public androidx.appcompat.view.ActionMode v(androidx.appcompat.view.ActionMode.Callback callback) {
    return null;
  }

  public static class a_3 extends ViewGroup.MarginLayoutParams {

    public int a;

    /**
     * a is read from attribute index 0 of the ActionBarLayout styleable and defaults to 0.
     */
    public a_3(Context context, AttributeSet attrs) {
      super(context, attrs);
      a = 0;
      TypedArray array = context.obtainStyledAttributes(attrs, androidx.appcompat.R.styleable.ActionBarLayout);
      a = array.getInt(0, 0);
      array.recycle();
    }

    public a_3() {
      // -2 is WRAP_CONTENT for both sides, and a is set to the fixed value 8388627.
      super(-2, -2);
      a = 8388627;
    }

    public a_3(a_3 source) {
      super(source);
      a = 0;
      a = source.a;
    }

    /**
     * A plain LayoutParams source carries no a, so it stays 0.
     */
    public a_3(ViewGroup.LayoutParams source) {
      super(source);
      a = 0;
    }
  }

  public interface b_2 {
    void a();
  }
}
