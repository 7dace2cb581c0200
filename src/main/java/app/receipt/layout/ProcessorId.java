package app.receipt.layout;

public final class ProcessorId extends Identifier {

  /**
   * Its equals also requires the same class, so it never equals another Identifier type.
   */
  public ProcessorId(Object scope, String name) {
    super(scope, name);
  }
}
