/*
 * Exception that holds a message together with a throwable's class name, so a throwable rebuilt
 * from a parcel can still report its type.
 */
package app.log3;

public final class RemoteThrowable
  extends Exception
{
  public final String message;
  public final String className;

  public RemoteThrowable(String message, String className)
  {
    super(message);
    this.message = message;
    this.className = className;
  }

  @Override
  public final String toString()
  {
    return aavax.xml.stream.a_2.y(this.className, ": ", this.message);
  }
}
