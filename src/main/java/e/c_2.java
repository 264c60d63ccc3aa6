package e;

public final class c_2 implements b.b_2 {

  public final d_2 a;

  @Override
  public final void a() {
    // The order is fixed: j on the target, then the key "androidx:appcompat" passed to
    // owner.p.b.a, then n.
    d_2 owner = this.a;
    g_2 target = owner.x0();
    target.j();
    owner.p.b.a("androidx:appcompat");
    target.n();
  }

  public c_2(d_2 owner) {
    a = owner;
  }
}
