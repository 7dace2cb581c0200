/*
 * A BackCallback that holds a time and a source. getTime returns the stored time for every mode,
 * and getSource casts the source according to mode.
 */
package transactions;

public final class Receipt extends BackCallback {
  public final long time;
  public final sources.Source source;
  // 0 holds a ParentSource, any other mode a ChildSource
  public final int mode;

  public Receipt(long time, sources.Source source, int mode) {
    this.mode = mode;
    this.time = time;
    this.source = source;
  }

  @Override
  public final long getTime() {
    switch (mode) {
      case 0:
        return time;
      default:
        return time;
    }
  }

  @Override
  public final sources.Source getSource() {
    // The cast throws ClassCastException when the stored source does not match the mode, and a
    // null source is returned as null.
    switch (mode) {
      case 0:
        return ((sources.ParentSource) source);
      default:
        return ((sources.ChildSource) source);
    }
  }
}
