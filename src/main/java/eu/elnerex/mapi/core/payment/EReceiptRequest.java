/*
 * Holds an e-receipt URL, its status and an expiration date string, set through the Lombok builder
 * or constructor and read through plain accessors.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.payment.eReceipt.EReceiptUrlStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;

@Builder
@AllArgsConstructor
@ToString
public class EReceiptRequest {

  private String url;

  private EReceiptUrlStatus status;

  private String expirationDate;

  public String expirationDate() {
    return expirationDate;
  }

  public EReceiptUrlStatus status() {
    return status;
  }

  public String url() {
    return url;
  }
}
