/*
 * Binds an e-receipt element whose text is a URL and whose UrlResult attribute is an integer code,
 * turned into EReceiptUrlStatus on request.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.payment.eReceipt.EReceiptUrlStatus;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class EReceipt {
    @Text(required = false)
    private String url;

    @Attribute(name = "UrlResult",required = false)
    private Integer status;

    /**
     * Converts the stored code through its string form, so a missing UrlResult attribute makes
     * this and toString throw NullPointerException.
     */
    public EReceiptUrlStatus status(){
        return EReceiptUrlStatus.findByValue(status.toString());}

    @Override
    public String toString() {
        return "EReceipt{"+
                "url ='"+ url+ '\''+
                ", status ='"+ status()+ '\''
                ;
    }

    public String url() {
        return url;
    }
}
