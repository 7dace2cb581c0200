/*
 * Maps an XML element named PrivateData whose content is plain text instead of child elements, and
 * implements PrivateData so it can be placed in a request's PrivateData slot.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "PrivateData")
public class PrivateDataInnerString implements PrivateData {

    /**
     * Not required, so the element may be empty when read and the field left null.
     */
    @Text(required = false)
    private String innerContent;

    public PrivateDataInnerString() {
    }

    public PrivateDataInnerString(String innerContent) {
        this.innerContent = innerContent;
    }

    public static PrivateDataInnerStringBuilder builder() {
        return new PrivateDataInnerStringBuilder();
    }


    /**
     * Collects the text and hands it to the constructor in build; each build call creates a new
     * instance.
     */
    public static class PrivateDataInnerStringBuilder {
        private String innerContent;

        public PrivateDataInnerStringBuilder() {
        }

        public PrivateDataInnerStringBuilder innerContent(String innerContent) {
            this.innerContent = innerContent;
            return this;
        }

        public PrivateDataInnerString build() {
            return new PrivateDataInnerString(this.innerContent);
        }

        @Override
        public String toString() {
            return "PrivateDataInnerString.PrivateDataInnerStringBuilder(innerContent=" + this.innerContent + ")";
        }
    }
}
