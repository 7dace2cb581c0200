/*
 * Maps an age-verification result from XML through Simple XML annotations. Every element is
 * optional, so any element missing from the XML leaves its field null. Callers can also build
 * instances by hand with the builder, whose build call passes the collected values to the all-args
 * constructor. Fields are public, and the fluent accessors are named after the fields.
 */
package eu.elnerex.mapi.core.api.response.result;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Setter
@Getter
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PUBLIC)
@Builder
@AllArgsConstructor
public class AgeVerification {

    /**
     * Because required is false, an absent VerificationResult element leaves the field null
     * instead of failing the parse.
     */
    @Element(name = "VerificationResult", required = false)
    String verificationResult;
    /**
     * The type is boxed, so a missing AgeLevel element stays null and can be told apart from a
     * level of 0.
     */
    @Element(name = "AgeLevel", required = false)
    Integer ageLevel;
    @Element(name = "MSAM_CardNumber", required = false)
    String cardNumber;
    @Element(name = "MSAM_ExpiryDate", required = false)
    String expiryDate;
    @Element(name = "MSAM_ActivationDate", required = false)
    String activationDate;
    @Element(name = "MSAM_AgeCheckSupported", required = false)
    Boolean ageCheckSupported;
    /**
     * Because inline is true, each MSAM_SupportedAgeLevel element sits directly inside the parent
     * with no wrapping list element.
     */
    @ElementList(entry = "MSAM_SupportedAgeLevel", inline = true, required = false)
    List<String> supportedAgeLevels;

    public static AgeVerificationBuilder builder() {
        return new AgeVerificationBuilder();
    }

    public static class AgeVerificationBuilder {
        private String verificationResult;
        private Integer ageLevel;
        private String cardNumber;
        private String expiryDate;
        private String activationDate;
        private Boolean ageCheckSupported;
        private List<String> supportedAgeLevels;

        public AgeVerificationBuilder verificationResult(String verificationResult) {
            this.verificationResult = verificationResult;
            return this;
        }

        public AgeVerificationBuilder ageLevel(Integer ageLevel) {
            this.ageLevel = ageLevel;
            return this;
        }

        public AgeVerificationBuilder cardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
            return this;
        }

        public AgeVerificationBuilder expiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }

        public AgeVerificationBuilder activationDate(String activationDate) {
            this.activationDate = activationDate;
            return this;
        }

        public AgeVerificationBuilder ageCheckSupported(Boolean ageCheckSupported) {
            this.ageCheckSupported = ageCheckSupported;
            return this;
        }

        // Adds a single age level to the list, creating it on first use
        public AgeVerificationBuilder supportedAgeLevels(String supportedAgeLevel) {
            if (supportedAgeLevels == null) {
                supportedAgeLevels = new ArrayList<>();
            }
            // Each call appends one value, so supportedAgeLevels("16").supportedAgeLevels("18")
            // yields ["16", "18"]; duplicates and null are kept.
            supportedAgeLevels.add(supportedAgeLevel);
            return this;
        }

        public AgeVerification build() {
            // The arguments must follow the field declaration order that the all-args constructor
            // uses, and several are Strings, so swapping cardNumber and expiryDate would still
            // compile but store each in the wrong field; the list instance is handed over as is,
            // not copied.
            return new AgeVerification(verificationResult, ageLevel, cardNumber, expiryDate, activationDate,
                    ageCheckSupported, supportedAgeLevels);
        }
    }

}
