/*
 * Maps a processing unit element whose number is the optional PUNumber attribute and whose name is
 * the element text; both may be null after reading.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class ProcessingUnit {

    @Attribute(name = "PUNumber", required = false)
    private Integer processingUnitNumber;

    @Text(required = false)
    private String processingUnitName;

    public ProcessingUnit() {
    }

    /**
     * Either value may be null, and Simple XML leaves a null attribute or text out when writing.
     */
    public ProcessingUnit(final Integer processingUnitNumber, final String processingUnitName) {
        this.processingUnitNumber = processingUnitNumber;
        this.processingUnitName = processingUnitName;
    }

    public String processingUnitName() {
        return processingUnitName;
    }

    public Integer processingUnitNumber() {
        return processingUnitNumber;
    }

}
