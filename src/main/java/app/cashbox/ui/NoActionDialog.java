/*
 * Passes its flag to the e.q_2 constructor and overrides b with an empty body.
 */
package app.cashbox.ui;

public final class NoActionDialog extends e.q_2 {
  public NoActionDialog(boolean z) {
    super(z);
  }

  @Override
  public final void b() {}
}
