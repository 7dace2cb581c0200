package app.dispatch2;

/**
 * The no-argument constructor starts with code 0 and a non-null, empty message.
 */
public final class ResultHolder
{
  public int code;
  public String text;

  public ResultHolder()
  {
    code = 0;
    text = "";
  }

  // leaves both fields at their Java defaults
  public ResultHolder(int ignored)
  {
  }
}
