/*
 * Recreates a StackTraceRecord from a parcel by reading the fields in the order writeToParcel
 * writes them. A throwable is rebuilt as a RemoteThrowable only when both the class name and the
 * message were written. A throwable whose message was null therefore comes back as no throwable.
 * Each frame string is parsed with the patterns on StackTraceRecord, and frames that do not match
 * or fail to parse are dropped.
 */
package app.log3;

import app.log3.AppController;
import android.os.Parcel;
import android.os.Parcelable;
import util.pair.Pair;
import strings.MatchGroups;
import text.TextUtils2;
import text.search.Patterns;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public final class StackTraceRecordCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    StackTraceElement[] elements;
    String message = parcel.readString();
    String[] rawIntent = parcel.createStringArray();
    String throwableClass = parcel.readString();
    String throwableMessage = parcel.readString();
    String[] serializedThrowable = parcel.createStringArray();
    Throwable throwable;
    // Both strings must be non-null, so a null getMessage() on the writing side loses the
    // throwable.
    if (throwableClass != null && throwableMessage != null)
    {
      throwable = new RemoteThrowable(message, throwableClass);
      ArrayList<StackTraceElement> frames = new ArrayList<>();
      if (serializedThrowable != null && serializedThrowable.length != 0)
      {
        String frame;
        String classLoader;
        String className;
        String loc;
        String file;
        int line;
        Pair loc_;
        for (int i = 0; i < serializedThrowable.length; i = i + 1)
        {
          try
          {
            frame = serializedThrowable[i];
          }
          catch (ArrayIndexOutOfBoundsException ex)
          {
            throw new NoSuchElementException(ex.getMessage());
          }
          // A frame that does not match FRAME_PATTERN is skipped and does not stop the loop.
          AppController matched = Patterns.match(StackTraceRecord.FRAME_PATTERN, frame);
          if (matched != null)
          {
            try
            {
              MatchGroups groups = (MatchGroups) matched.groups();
              classLoader = (String) groups.get(1);
              groups = (MatchGroups) matched.groups();
              className = (String) groups.get(2);
              groups = (MatchGroups) matched.groups();
              loc = (String) groups.get(3);
              AppController locMatched = Patterns.match(StackTraceRecord.LOCATION_PATTERN, loc);
              if (locMatched != null)
              {
                groups = (MatchGroups) locMatched.groups();
                String methodName = (String) groups.get(1);
                groups = (MatchGroups) locMatched.groups();
                String line_ = (String) groups.get(2);
                // A line number too large for an int makes parseInt throw. The catch below then
                // drops only this frame.
                int lineNum = Integer.parseInt(line_);
                loc_ = new Pair(methodName, lineNum);
              }
              else
              {
                // Without a ":number" suffix, the whole location becomes the file name. The line
                // is set to -2 when it ends with "Native", StackTraceElement's marker for native
                // methods, and to -1 otherwise. Example: "Unknown Source" gives -1.
                line = TextUtils2.endsWith(loc, "Native", false) ? -2 : -1;
                loc_ = new Pair(loc, line);
              }
              file = (String) loc_.first;
              line = ((Number) loc_.second).intValue();
              // The first pattern group becomes the declaring class and the second the method
              // name, following StackTraceElement's parameter order.
              StackTraceElement element = new StackTraceElement(classLoader, className, file, line);
              frames.add(element);
            }
            catch (Throwable throwable1)
            {
            }
          }
        }
        elements = frames.toArray(new StackTraceElement[0]);
        // The stack trace is replaced only when at least one frame string was present. Otherwise
        // the RemoteThrowable keeps the trace filled in at its construction.
        throwable.setStackTrace(elements);
      }
    }
    else
    {
      throwable = null;
    }
    return new StackTraceRecord(throwable, message, rawIntent);
  }

  @Override
  public final Object[] newArray(int n)
  {
    return new StackTraceRecord[n];
  }
}
