/*
 * Holds a receipt text together with its target device, mapped to the optional XML elements
 * DeviceTarget and Text. Instances come from the constructor or the fluent builder.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

import app.db.CommonUtils;
import org.simpleframework.xml.Element;

public class AdditionalReceiptText {
    /**
     * Both elements are optional, so when one is missing from the XML its field stays null.
     */
    @Element(name = "DeviceTarget", required = false)
    private String deviceTarget;

    @Element(name = "Text", required = false)
    private String text;

    public AdditionalReceiptText(String deviceTarget, String text) {
        this.deviceTarget = deviceTarget;
        this.text = text;
    }

    public static AdditionalReceiptTextBuilder builder() {
        return new AdditionalReceiptTextBuilder();
    }

    public String deviceTarget() {
        return deviceTarget;
    }

    public String text() {
        return text;
    }
    public static class AdditionalReceiptTextBuilder {
        private String deviceTarget;
        private String text;

        /**
         * The values set so far are copied into a new instance; any field never set is passed as
         * null.
         */
        public AdditionalReceiptText build() {
            return new AdditionalReceiptText(deviceTarget, text);
        }

        public AdditionalReceiptTextBuilder deviceTarget(String deviceTarget) {
            this.deviceTarget = deviceTarget;
            return this;
        }

        public AdditionalReceiptTextBuilder text(String text) {
            this.text = text;
            return this;
        }

        @Override
        public String toString() {
            // Lists the builder's current values for debugging.
            return CommonUtils.concatFive("AdditionalReceiptText.AdditionalReceiptTextBuilder(deviceTarget=", this.deviceTarget, ", text=", this.text, ")");
        }
    }
}
