/*
 * Holds a value entered at a device as a string, as a number kept in text form, or as a boolean,
 * each written as its own optional XML element. A hand-written builder collects the values and
 * passes them to the all-arguments constructor, and fluent setters allow changes afterwards.
 * DeviceResponse.from uses the builder to set exactly one of InString or InNumber.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Accessors(fluent = true)
public class InputValue {

    @Element(name = "InString", required = false) private String inString;
    /**
     * Numbers stay strings, so the entered text passes through without parsing or rounding.
     */
    @Element(name = "InNumber", required = false) private String inNumber;
    @Element(name = "InBoolean", required = false) private Boolean inBoolean;

    public static InputValue.InputValueBuilder builder() {
        return new InputValue.InputValueBuilder();
    }

    @NoArgsConstructor
    public static class InputValueBuilder {
        private String inString;
        private String inNumber;
        private Boolean inBoolean;

        /**
         * Values never set stay null. For example, building with only inNumber leaves inString and
         * inBoolean null, so those optional elements are left out when written.
         */
        public InputValue build() {
            return new InputValue(this.inString, this.inNumber, this.inBoolean);
        }

        public InputValue.InputValueBuilder inBoolean(final Boolean inBoolean) {
            this.inBoolean = inBoolean;
            return this;
        }

        public InputValue.InputValueBuilder inNumber(final String inNumber) {
            this.inNumber = inNumber;
            return this;
        }

        public InputValue.InputValueBuilder inString(final String inString) {
            this.inString = inString;
            return this;
        }

        public String toString() {
            return "InputValue.InputValueBuilder(inString=" + this.inString + ", inNumber=" + this.inNumber + ", inBoolean=" + this.inBoolean + ")";
        }
    }
}
