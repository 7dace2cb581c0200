/*
 * Holds the data returned by an authorisation. It is set once through the Lombok all-args
 * constructor, whose parameters follow the field order from timestamp to cardToken. Lombok also
 * generates getX getters and toString, and the accessors without a get prefix return the same
 * fields. No setters are declared.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Class containing the returned data in an Authorisation response
 */
@ToString
@AllArgsConstructor
@Getter
public class AuthorisationResponse {
  /**
   * Reordering these fields changes the generated constructor's parameter order, which shifts
   * which argument lands in which field at every call site.
   */
  private String timestamp;
  private String approvalCode;
  private String maskedCardNumber;
  private String acquirerBatch;
  private String cardCircuit;
  private int receiptCopies;
  private boolean requestCustomerSignature;
  private boolean requestMerchantSignature;
  private boolean requestCustomerIdentification;
  private boolean suppressPrintVat;
  private boolean suppressPrintAmount;
  private String trxReferenceNumber;
  private String token;
  private String cardToken;

  public String acquirerBatch() {
    return acquirerBatch;
  }

  public String approvalCode() {
    return approvalCode;
  }

  public String cardCircuit() {
    return cardCircuit;
  }

  public String cardToken() {
    return cardToken;
  }

  public String maskedCardNumber() {
    return maskedCardNumber;
  }

  public int receiptCopies() {
    return receiptCopies;
  }

  public boolean requestCustomerIdentification() {
    return requestCustomerIdentification;
  }

  public boolean requestCustomerSignature() {
    return requestCustomerSignature;
  }

  public boolean requestMerchantSignature() {
    return requestMerchantSignature;
  }

  public boolean suppressPrintAmount() {
    return suppressPrintAmount;
  }

  public boolean suppressPrintVat() {
    return suppressPrintVat;
  }

  public String timestamp() {
    return timestamp;
  }

  public String token() {
    return token;
  }

  public String trxReferenceNumber() {
    return trxReferenceNumber;
  }

}
