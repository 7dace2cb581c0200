/*
 * Rebuilds a LogRecord2 from a Parcel by taking a record from the pool, filling it in the order
 * writeToParcel wrote the fields, and marking it pooled.
 */
package app.log3;

import android.os.Parcel;
import android.os.Parcelable;
import app.startup2.AppStartup;

public final class LogRecordCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel in) {
    Long elapsed;
    final LogRecord2 log = AppStartup.acquireFromPool();
    // Java evaluates arguments left to right, so the reads happen in field order.
    log.setFields(
            in.readString(),
            in.readString(),
            in.readInt(),
            ((elapsed = in.readLong()) < 0) ? null : Long.valueOf(elapsed),
            in.readLong(),
            in.readInt(),
            in.readString(),
            in.readString(),
            in.readString(),
            in.readString(), true
    );
    return log;
  }

  @Override
  public Object[] newArray(int size) {
    return new LogRecord2[size];
  }
}
