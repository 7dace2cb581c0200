/*
 * Pairs a merchandise tag with its data as two optional XML elements. The builder stores both
 * strings and hands them to the all-arguments constructor. No setters exist, so after building the
 * values change only through the public fields.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class MerchandiseDataContainer {

    @Element(name = "MerchandiseTag", required = false) public String merchandiseTag;
    @Element(name = "MerchandiseData", required = false) public String merchandiseData;

    public static MerchandiseDataContainerBuilder builder() {
        return new MerchandiseDataContainerBuilder();
    }

    public static class MerchandiseDataContainerBuilder {
        private String merchandiseTag;
        private String merchandiseData;

        /**
         * Either value may be left unset and is then null in the built container.
         */
        public MerchandiseDataContainer build() {
            return new MerchandiseDataContainer(merchandiseTag, merchandiseData);
        }

        public MerchandiseDataContainerBuilder merchandiseData(String merchandiseData) {
            this.merchandiseData = merchandiseData;
            return this;
        }

        public MerchandiseDataContainerBuilder merchandiseTag(String merchandiseTag) {
            this.merchandiseTag = merchandiseTag;
            return this;
        }

        /**
         * Reports the builder's current values, which may differ from a container built earlier.
         */
        @Override
        public String toString() {
            return "MerchandiseDataContainer.MerchandiseDataContainerBuilder(merchandiseTag=" + this.merchandiseTag + ", merchandiseData=" + this.merchandiseData + ")";
        }
    }
}
