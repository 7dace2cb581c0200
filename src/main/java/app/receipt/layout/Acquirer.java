/*
 * Defines acquirers as enum constants that each carry a short code. Constants declared without one
 * get "N/A", and getName returns the constant name.
 */
package app.receipt.layout;

@SuppressWarnings("ALL")
public enum Acquirer implements Labeled {
  AEVI,
  ELAVON("ELVN"),
  JPMCHASE,
  LAVEGO,
  NETS("ZPY"),
  PAYCORE("PYCR"),
  PEP("PEP0"),
  RAPYD("VLTR"),
  SIA("SIA0"),
  SWEDBANK("SWDB"),
  TELECASH,
  WORLDPAY;

  public final String code;

  Acquirer(String code) {
    this.code = code;
  }

  // acquirers without a code of their own
  Acquirer() {
    this("N/A");
  }

  @Override
  public String getName() {
    return name();
  }
}
