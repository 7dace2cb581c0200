package app.dispatch2;

// Kapselt die Fehler, die mit der Payment-API-Interaktion zu tun haben
public final class PaymentException
  extends Exception
{
  /**
   * Wraps an underlying failure so that callers deal with a single checked exception type.
   */
  public PaymentException(Throwable cause)
  {
    super(cause);
  }

  public PaymentException(String message)
  {
    super(message);
  }

  public PaymentException()
  {
    super();
  }
}
