/*
 * An interface of three no-argument void methods with no default behaviour.
 */
package e;

public interface e_2 {
  void T();

  void f0();

  void l0();
}
