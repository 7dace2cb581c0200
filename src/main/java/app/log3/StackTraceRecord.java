/*
 * Log record holding a format string, its arguments and an optional throwable, which can be
 * written to a parcel. writeToParcel flattens everything to strings in a fixed order: message,
 * argument strings, throwable class name, throwable message, then the frame strings.
 * StackTraceRecordCreator reads them back in that same order and uses the two patterns here to
 * rebuild the stack frames from their text.
 */
package app.log3;

import android.os.Parcel;
import android.os.Parcelable;
import logging.LogRecord2;
import support.types.ObjectUtils;
import text.search.Patterns;

import java.util.ArrayList;
import java.util.Arrays;

public class StackTraceRecord
  implements LogRecord2, Parcelable
{
  public static final StackTraceRecordCreator CREATOR = new StackTraceRecordCreator();
  /**
   * Splits a frame string such as "a.B.c(B.java:12)" into "a.B", "c" and "B.java:12".
   */
  public static final Patterns FRAME_PATTERN = new Patterns("^(.+)\\.([^.]+)\\((.+)\\)$");
  /**
   * Splits a location such as "B.java:12" into "B.java" and "12". A location without a line number
   * does not match.
   */
  public static final Patterns LOCATION_PATTERN = new Patterns("^([^:]+):(\\d+)$");
  public final Object[] arguments;
  public final Throwable throwable;

  public final String message;

  public StackTraceRecord(Throwable throwable, String format, Object[] arguments)
  {
    this.arguments = arguments;
    this.throwable = throwable;
    if (format == null)
    {
      // A null format is stored as the text "null", so message, hashCode and toString never see
      // null.
      format = "null";
    }
    this.message = format;
  }

  @Override
  public final int describeContents()
  {
    return 0;
  }

  public final boolean equals(Object obj)
  {
    if (!(obj instanceof StackTraceRecord))
    {
      return false;
    }
    if (this == obj)
    {
      return true;
    }
    StackTraceRecord casted = (StackTraceRecord) obj;
    String message = casted.message;
    return ObjectUtils.equal(this.message, message) && ObjectUtils.equal(this.throwable, casted.throwable)
      && Arrays.equals(this.arguments, casted.arguments);
  }

  public final int hashCode()
  {
    // Hashes only the message. This stays consistent with equals, because equal records always
    // have equal messages.
    return this.message.hashCode();
  }

  public final String toString()
  {
    return this.message;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.message);
    String[] rawArguments;
    Object[] arguments = this.arguments;
    // The arguments array must not be null here. Each argument is written as its toString, and
    // null entries stay null.
    ArrayList<String> rawArguments_ = new ArrayList<>(arguments.length);
    arguments = this.arguments;
    for (Object obj : arguments)
    {
      String arg = obj != null ? obj.toString() : null;
      rawArguments_.add(arg);
    }

    rawArguments = rawArguments_.toArray(new String[0]);
    parcel.writeStringArray(rawArguments);
    Throwable parcelableThrowable = this.throwable;
    Class<? extends Throwable> throwableClass = parcelableThrowable != null ? parcelableThrowable.getClass() : null;
    String throwableClassName = throwableClass != null ? throwableClass.getName() : null;
    // A missing throwable is written as a null class name and a null message, followed by an empty
    // frame array, so the reader always finds five fields.
    parcel.writeString(throwableClassName);
    String throwableMessage = parcelableThrowable != null ? parcelableThrowable.getMessage() : null;
    parcel.writeString(throwableMessage);
    String[] serializedThrowable;
    if (parcelableThrowable != null)
    {
      StackTraceElement[] stackTrace = parcelableThrowable.getStackTrace();
      if (stackTrace != null)
      {
        ArrayList<String> frameList = new ArrayList(stackTrace.length);
        for (StackTraceElement frame : stackTrace)
        {
          // StackTraceElement.toString produces the "class.method(location)" form that
          // FRAME_PATTERN parses on the way back.
          frameList.add(frame.toString());
        }
        serializedThrowable = frameList.toArray(new String[0]);
        if (serializedThrowable == null)
        {
          serializedThrowable = new String[0];
        }
      }
      else
      {
        serializedThrowable = new String[0];
      }

    }
    else
    {
      serializedThrowable = new String[0];
    }
    parcel.writeStringArray(serializedThrowable);
  }
}
