package e;

import android.os.Bundle;

public final class b_2 implements p1.b_2.b_3 {

  public final d_2 a;

  @Override
  public final Bundle a() {
    // Always returns an empty Bundle. The result of x0() is not used.
    final Bundle outState = new Bundle();
    a.x0();
    return outState;
  }

  public b_2(d_2 owner) {
    a = owner;
  }
}
