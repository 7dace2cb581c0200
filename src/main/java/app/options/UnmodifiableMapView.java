/*
 * Callable behind RequestOptions' lazy map views: call() wraps fieldValues read-only when kind is
 * 0 and pendingValues for any other kind.
 */
package app.options;

import functions.Callable;
import support.types.BaseTask;
import java.util.Collections;

public final class UnmodifiableMapView extends BaseTask implements Callable {

  public final RequestOptions owner;
  public final int kind;

  public UnmodifiableMapView(RequestOptions owner, int kind) {
    super();
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final Object call() {
    switch(kind) {
      case 0:
        return Collections.unmodifiableMap(owner.fieldValues);
      default:
        return Collections.unmodifiableMap(owner.pendingValues);
      }
  }
}
