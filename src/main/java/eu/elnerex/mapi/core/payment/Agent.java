package eu.elnerex.mapi.core.payment;

/**
 * Enum representing an agent with its description.
 */
public enum Agent {
    /**
     * Each constant carries the string returned by description().
     */
    TAXFREE("Taxfree"),
    MOBILE_PHONE_PREPAID("MobilePhonePrepaid");

    private String description;

  Agent(String description) {
    this.description = description;
  }

  public String description() {
    return description;
  }
}
