package eu.elnerex.mapi.core.payment;

/**
 * This represents a type of algorithm that can be used for generating the hash data.
 */
public enum HashAlgorithm {
  DEFAULT("default"),
  ONLINE("online"),
  OFFLINE_SHA_256("offlineSHA256");

  /**
   * value() returns the string form, for example OFFLINE_SHA_256 gives "offlineSHA256".
   */
  HashAlgorithm(String value) {
    this.value = value;
  }

  private String value;

  public String value() {
    return value;
  }
}
