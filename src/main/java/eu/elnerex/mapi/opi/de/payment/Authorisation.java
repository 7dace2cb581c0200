/*
 * Holds authorisation details read from XML attributes by the Simple XML framework; every
 * attribute is optional and stays null when absent. Lombok generates the no-argument constructor
 * the framework needs and fluent getters named after the fields, such as acquirerId(). Some fields
 * are named differently from their attributes: Merchant fills merchantId and CardPAN fills
 * tenderAuthorisationCardPan.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Attribute;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Getter
@Accessors(fluent = true)
public class Authorisation {
    @Attribute(name = "AcquirerID", required = false)
    private String acquirerId;

    @Attribute(name = "ActionCode", required = false)
    private String actionCode;

    @Attribute(name = "ApprovalCode", required = false)
    private String approvalCode;

    @Attribute(name = "AuthorisationType", required = false)
    private String authorisationType;

    @Attribute(name = "Merchant", required = false)
    private String merchantId;

    @Attribute(name = "ReceiptNumber", required = false)
    private String receiptNumber;

    @Attribute(name = "ReturnCode", required = false)
    private String returnCode;

    @Attribute(name = "CardPAN", required = false)
    private String tenderAuthorisationCardPan;

    @Attribute(name = "TimeStamp", required = false)
    private String timestamp;

}
