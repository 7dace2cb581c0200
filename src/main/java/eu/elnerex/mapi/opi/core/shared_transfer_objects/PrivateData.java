/*
 * Maps the optional private-data block of an XML message through Simple XML annotations; every
 * field is optional, so a parsed instance holds null for any absent element except
 * sendTimedOutForUncertainResult, which the no-argument constructor presets to true. Outgoing
 * instances come from PrivateDataBuilder, whose plain setters store values while
 * eReceiptAdditionalText and germanEichreicht append converted entries to one shared
 * additionalText list, and build then hands everything to the all-arguments constructor.
 * preAuthReferenceRequest turns a parsed PreAuthReference into the request type used elsewhere.
 */
package eu.elnerex.mapi.opi.core.shared_transfer_objects;

import eu.elnerex.mapi.core.payment.GermanEichrecht;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;
import eu.elnerex.mapi.opi.core.preAuthorisation.PreAuthReference;
import eu.elnerex.mapi.opi.core.terminal.DeviceTarget;
import eu.elnerex.mapi.opi.nl.transfer_objects.AdditionalText;
import eu.elnerex.mapi.opi.nl.transfer_objects.AdditionalTextType;
import eu.elnerex.mapi.opi.nl.transfer_objects.EReceiptAdditionalText;
import eu.elnerex.mapi.opi.nl.transfer_objects.EReceiptDeviceTarget;
import eu.elnerex.mapi.opi.nl.transfer_objects.LocalNetworkData;
import eu.elnerex.mapi.opi.nl.transfer_objects.MinimumDeliveryAmount;
import eu.elnerex.mapi.opi.nl.transfer_objects.TokenItem;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tunnel;
import eu.elnerex.mapi.opi.nl.transfer_objects.Window;
import eu.elnerex.mapi.opi.nl.transfer_objects.WindowResponse;
import eu.elnerex.mapi.opi.nl.util.MinimumDeliveryAmountConverter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.convert.Convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import text.util.ValueChecks;

public class PrivateData {
    /**
     * Boxed so it can be null: the builder passes an explicit null through, while a parsed
     * document without this element keeps the true set by the no-argument constructor.
     */
    @Element(name = "SendTimedOutForUncertainResult", required = false)
    private Boolean sendTimedOutForUncertainResult;

    /**
     * Written as an attribute on the enclosing element, not as a child element.
     */
    @Attribute(name = "type", required = false)
    private String type;

    @Element(name = "TokenItem", required = false)
    private TokenItem tokenItem;

    @Element(name = "Silent", required = false)
    private String silent;

    @Element(name = "MinimumDeliveryAmount", required = false)
    @Convert(MinimumDeliveryAmountConverter.class)
    private MinimumDeliveryAmount minimumDeliveryAmount;

    @Element(name = "PreAuthReference", required = false)
    private PreAuthReference preAuthReference;

    @Element(name = "Environment", required = false)
    private String environment;

    /**
     * Inline list: each entry appears as a repeated AdditionalText element directly under this
     * element, with no wrapping list element; the builder's append methods fill it.
     */
    @ElementList(entry = "AdditionalText", inline = true, required = false)
    private List<EReceiptAdditionalText> additionalText;

    /**
     * Inline in the same way, as repeated Window elements.
     */
    @ElementList(entry = "Window", inline = true, required = false)
    private List<Window> window;

    @Element(name = "Tunnel", required = false)
    private Tunnel tunnel;

    @Element(name = "WindowResponse", required = false)
    private WindowResponse windowResponse;

    @Element(name = "ReasonCode", required = false)
    private String reasonCode;

    @Element(name = "CardToken", required = false)
    private String cardToken;

    @Element(name = "CardTokenChecksum", required = false)
    private String cardTokenChecksum;

    @Element(name = "MerchantEmailAddress", required = false)
    private String merchantEmailAddress;

    @Element(name = "CustomerEmailAddress", required = false)
    private String customerEmailAddress;

    @Element(name = "TerminalID", required = false)
    private String terminalID;

    @Element(name = "DisplayOrientation", required = false)
    private String displayOrientation;

    @Element(name = "LocalNetworkData", required = false)
    private LocalNetworkData localNetworkData;

    /**
     * Single source of the default, used by the no-argument constructor and, through
     * defaultSendTimedOutForUncertainResult, by the builder when the flag was never set.
     */
    private static Boolean sendTimedOutForUncertainResultDefault() {
        return true;
    }

    /**
     * Takes every field in the order build passes them, with sendTimedOutForUncertainResult last
     * here although it is declared first among the fields.
     */
    public PrivateData(final String type, final TokenItem tokenItem, final String silent, final MinimumDeliveryAmount minimumDeliveryAmount, final PreAuthReference preAuthReference, final String environment, final List<EReceiptAdditionalText> additionalText, final List<Window> window, final Tunnel tunnel, final WindowResponse windowResponse, final String reasonCode, final String cardToken, final String cardTokenChecksum, final String merchantEmailAddress, final String customerEmailAddress, final String terminalID, final String displayOrientation, final LocalNetworkData localNetworkData, final Boolean sendTimedOutForUncertainResult) {
        this.type = type;
        this.tokenItem = tokenItem;
        this.silent = silent;
        this.minimumDeliveryAmount = minimumDeliveryAmount;
        this.preAuthReference = preAuthReference;
        this.environment = environment;
        this.additionalText = additionalText;
        this.window = window;
        this.tunnel = tunnel;
        this.windowResponse = windowResponse;
        this.reasonCode = reasonCode;
        this.cardToken = cardToken;
        this.cardTokenChecksum = cardTokenChecksum;
        this.merchantEmailAddress = merchantEmailAddress;
        this.customerEmailAddress = customerEmailAddress;
        this.terminalID = terminalID;
        this.displayOrientation = displayOrientation;
        this.localNetworkData = localNetworkData;
        this.sendTimedOutForUncertainResult = sendTimedOutForUncertainResult;
    }

    public static Boolean defaultSendTimedOutForUncertainResult() {
        return sendTimedOutForUncertainResultDefault();
    }

    public static PrivateDataBuilder builder() {
        return new PrivateDataBuilder();
    }

    public List<EReceiptAdditionalText> additionalText() {
        return additionalText;
    }

    public String cardToken() {
        return cardToken;
    }

    public String cardTokenChecksum() {
        return cardTokenChecksum;
    }

    public String customerEmailAddress() {
        return customerEmailAddress;
    }

    public String displayOrientation() {
        return displayOrientation;
    }

    public String environment() {
        return environment;
    }

    public LocalNetworkData localNetworkData() {
        return localNetworkData;
    }

    public String merchantEmailAddress() {
        return merchantEmailAddress;
    }

    public MinimumDeliveryAmount minimumDeliveryAmount() {
        return minimumDeliveryAmount;
    }

    public PreAuthReference preAuthReference() {
        return preAuthReference;
    }

    /**
     * Copies the parsed reference's version and text into a new PreAuthReferenceRequest, or gives
     * an empty Optional when ValueChecks reports no reference; a reference element with neither
     * text nor Version still yields a request holding two nulls.
     */
    public Optional<PreAuthReferenceRequest> preAuthReferenceRequest() {
        if (ValueChecks.isNull(preAuthReference)) {
            return Optional.empty();
        }
        return Optional.of(new PreAuthReferenceRequest(preAuthReference.version(), preAuthReference.authReference()));
    }


    public String reasonCode() {
        return reasonCode;
    }

    public Boolean sendTimedOutForUncertainResult() {
        return sendTimedOutForUncertainResult;
    }

    public String silent() {
        return silent;
    }

    public String terminalID() {
        return terminalID;
    }

    public TokenItem tokenItem() {
        return tokenItem;
    }

    public Tunnel tunnel() {
        return tunnel;
    }

    public String type() {
        return type;
    }

    public List<Window> window() {
        return window;
    }

    public WindowResponse windowResponse() {
        return windowResponse;
    }

    /**
     * Simple XML creates instances through this constructor before filling fields from the
     * document, so presetting the flag here makes a message without SendTimedOutForUncertainResult
     * read as true.
     */
    public PrivateData() {
        sendTimedOutForUncertainResult = sendTimedOutForUncertainResultDefault();
    }

    /**
     * Collects values between calls and creates a PrivateData only on build; the additionalText
     * list is handed to the built object by reference, so later appends on this builder also show
     * up in an object already built.
     */
    public static class PrivateDataBuilder {
        private List<EReceiptAdditionalText> additionalText;
        private String cardToken;
        private String cardTokenChecksum;
        private String customerEmailAddress;
        private String displayOrientation;
        private String environment;
        private LocalNetworkData localNetworkData;
        private String merchantEmailAddress;
        private MinimumDeliveryAmount minimumDeliveryAmount;
        private PreAuthReference preAuthReference;
        private String reasonCode;
        /**
         * Records whether the flag setter was called, so build can tell an explicit null from
         * never set: calling sendTimedOutForUncertainResult(null) builds a null flag, while never
         * calling it builds true.
         */
        private boolean sendTimedOutForUncertainResultSet;
        private Boolean sendTimedOutForUncertainResultValue;
        private String silent;
        private String terminalID;
        private TokenItem tokenItem;
        private Tunnel tunnel;
        private String type;
        private List<Window> window;
        private WindowResponse windowResponse;


        // to be used in eReceiptAdditionalText text collector
        public static EReceiptAdditionalText toEReceiptAdditionalText(final EReceiptAdditionalTextRequest request) {
            // Maps one request into one entry: each string in request.text() becomes an
            // AdditionalText with no type, and the entry is typed Information, aimed at the
            // e-receipt server device with "1", and placed at the processing step given by the
            // request's placement value. For example, a request with texts A and B yields one
            // entry holding two text lines.
            return EReceiptAdditionalText.builder()
                    .text(request.text().stream().map(PrivateDataBuilder::toAdditionalText).collect(Collectors.toList()))
                    .type("Information")
                    .deviceTarget(new EReceiptDeviceTarget(DeviceTarget.E_RECEIPT_SERVER, "1"))
                    .processingStep(request.eReceiptTextPlacement().value)
                    .build();
        }

        // to be used in additional text text collector
        public static AdditionalText toAdditionalText(final String text) {
            // The second argument stays null, so these lines carry no text type, unlike the
            // PUBLIC_KEY and SIGNED_METER_VALUE lines built in germanEichreicht.
            return new AdditionalText(text, null);
        }


        /**
         * Creates the list lazily so the append methods always have a list to add to; an existing
         * list, including one given to additionalText, is kept and added to.
         */
        private void initialiseAdditionalText() {
            if (ValueChecks.isNull(additionalText))
                additionalText = new ArrayList<>();
        }


        /**
         * Replaces the whole list, so calling this after eReceiptAdditionalText or
         * germanEichreicht drops their entries, while calling it before lets them append into the
         * list passed in, modifying that caller's list.
         */
        public PrivateDataBuilder additionalText(final List<EReceiptAdditionalText> additionalText) {
            this.additionalText = additionalText;
            return this;
        }

        /**
         * Uses the stored flag only if its setter was called, otherwise the class default of true.
         */
        public PrivateData build() {
            Boolean sendTimedOutForUncertainResultValue = this.sendTimedOutForUncertainResultValue;
            if (!this.sendTimedOutForUncertainResultSet) {
                sendTimedOutForUncertainResultValue = PrivateData.defaultSendTimedOutForUncertainResult();
            }
            return new PrivateData(this.type, this.tokenItem, this.silent, this.minimumDeliveryAmount, this.preAuthReference, this.environment, this.additionalText, this.window, this.tunnel, this.windowResponse, this.reasonCode, this.cardToken, this.cardTokenChecksum, this.merchantEmailAddress, this.customerEmailAddress, this.terminalID, this.displayOrientation, this.localNetworkData, sendTimedOutForUncertainResultValue);
        }

        public PrivateData.PrivateDataBuilder cardToken(final String cardToken) {
            this.cardToken = cardToken;
            return this;
        }


        public PrivateData.PrivateDataBuilder cardTokenChecksum(final String cardTokenChecksum) {
            this.cardTokenChecksum = cardTokenChecksum;
            return this;
        }

        public PrivateData.PrivateDataBuilder customerEmailAddress(final String customerEmailAddress) {
            this.customerEmailAddress = customerEmailAddress;
            return this;
        }

        public PrivateData.PrivateDataBuilder displayOrientation(final String displayOrientation) {
            this.displayOrientation = displayOrientation;
            return this;
        }

        /**
         * Appends one converted entry per request, in request order; with a null list nothing is
         * added but the list is still created, so the built object holds an empty list instead of
         * null.
         */
        public PrivateDataBuilder eReceiptAdditionalText(final List<EReceiptAdditionalTextRequest> requests) {
            initialiseAdditionalText();
            if (ValueChecks.isNotNull(requests))
                additionalText.addAll(requests.stream().map(PrivateDataBuilder::toEReceiptAdditionalText).collect(Collectors.toList()));
            return this;
        }

        public PrivateData.PrivateDataBuilder environment(final String environment) {
            this.environment = environment;
            return this;
        }

        /**
         * Appends a single OCMF entry with two text lines, the public key typed PUBLIC_KEY and the
         * signed meter value typed SIGNED_METER_VALUE, aimed at the e-receipt server with
         * processing step GermanEichrecht. A null argument only creates the empty list, and
         * calling it twice appends two entries.
         */
        public PrivateDataBuilder germanEichreicht(final GermanEichrecht eichrecht) {
            initialiseAdditionalText();
            if (ValueChecks.isNotNull(eichrecht)) {
                List<AdditionalText> additionalTexts = new ArrayList<>();
                additionalTexts.add(new AdditionalText(eichrecht.publicKey(), AdditionalTextType.PUBLIC_KEY.description()));
                additionalTexts.add(new AdditionalText(eichrecht.signedMeterValue(), AdditionalTextType.SIGNED_METER_VALUE.description()));
                additionalText.add(EReceiptAdditionalText.builder().text(additionalTexts).type("OCMF").deviceTarget(new EReceiptDeviceTarget(DeviceTarget.E_RECEIPT_SERVER, "1")).processingStep("GermanEichrecht").build());
            }
            return this;
        }

        public PrivateData.PrivateDataBuilder localNetworkData(final LocalNetworkData localNetworkData) {
            this.localNetworkData = localNetworkData;
            return this;
        }

        public PrivateData.PrivateDataBuilder merchantEmailAddress(final String merchantEmailAddress) {
            this.merchantEmailAddress = merchantEmailAddress;
            return this;
        }


        /**
         * Builds the MinimumDeliveryAmount from its currency and amount here, unlike the other
         * setters, which store a ready object.
         */
        public PrivateData.PrivateDataBuilder minimumDeliveryAmount(final String currency, final BigDecimal amount) {
            this.minimumDeliveryAmount = new MinimumDeliveryAmount(currency, amount);
            return this;
        }

        public PrivateData.PrivateDataBuilder preAuthReference(final PreAuthReference preAuthReference) {
            this.preAuthReference = preAuthReference;
            return this;
        }


        public PrivateData.PrivateDataBuilder reasonCode(final String reasonCode) {
            this.reasonCode = reasonCode;
            return this;
        }

        /**
         * Stores the value and marks it as set, so build keeps even a null here instead of
         * replacing it with the default.
         */
        public PrivateData.PrivateDataBuilder sendTimedOutForUncertainResult(final Boolean sendTimedOutForUncertainResult) {
            this.sendTimedOutForUncertainResultValue = sendTimedOutForUncertainResult;
            this.sendTimedOutForUncertainResultSet = true;
            return this;
        }

        public PrivateData.PrivateDataBuilder silent(final String silent) {
            this.silent = silent;
            return this;
        }

        public PrivateData.PrivateDataBuilder terminalID(final String terminalID) {
            this.terminalID = terminalID;
            return this;
        }

        @Override
        public String toString() {
            // Shows the stored flag value rather than the default build would apply, so an unset
            // flag prints as null.
            String type = this.type;
            TokenItem tokenItem = this.tokenItem;
            String silent = this.silent;
            MinimumDeliveryAmount minimumDeliveryAmount = this.minimumDeliveryAmount;
            PreAuthReference preAuthReference = this.preAuthReference;
            String environment = this.environment;
            List<EReceiptAdditionalText> additionalText = this.additionalText;
            List<Window> window = this.window;
            Tunnel tunnel = this.tunnel;
            WindowResponse windowResponse = this.windowResponse;
            String reasonCode = this.reasonCode;
            String cardToken = this.cardToken;
            String cardTokenChecksum = this.cardTokenChecksum;
            String merchantEmailAddress = this.merchantEmailAddress;
            String customerEmailAddress = this.customerEmailAddress;
            String terminalID = this.terminalID;
            String displayOrientation = this.displayOrientation;
            LocalNetworkData localNetworkData = this.localNetworkData;
            Boolean sendTimedOutForUncertainResultValue = this.sendTimedOutForUncertainResultValue;
            StringBuilder sb = new StringBuilder("PrivateData.PrivateDataBuilder(type=");
            sb.append(type);
            sb.append(", tokenItem=");
            sb.append(tokenItem);
            sb.append(", silent=");
            sb.append(silent);
            sb.append(", minimumDeliveryAmount=");
            sb.append(minimumDeliveryAmount);
            sb.append(", preAuthReference=");
            sb.append(preAuthReference);
            sb.append(", environment=");
            sb.append(environment);
            sb.append(", additionalText=");
            sb.append(additionalText);
            sb.append(", window=");
            sb.append(window);
            sb.append(", tunnel=");
            sb.append(tunnel);
            sb.append(", windowResponse=");
            sb.append(windowResponse);
            sb.append(", reasonCode=");
            // Each helper call receives, in order, a value, the next label, the next value and the
            // label after it, covering reasonCode through the displayOrientation label.
            OpiChHelpers.appendFourStrings(sb, reasonCode, ", cardToken=", cardToken, ", cardTokenChecksum=");
            OpiChHelpers.appendFourStrings(sb, cardTokenChecksum, ", merchantEmailAddress=", merchantEmailAddress, ", customerEmailAddress=");
            OpiChHelpers.appendFourStrings(sb, customerEmailAddress, ", terminalID=", terminalID, ", displayOrientation=");
            sb.append(displayOrientation);
            sb.append(", localNetworkData=");
            sb.append(localNetworkData);
            sb.append(", sendTimedOutForUncertainResult$value=");
            sb.append(sendTimedOutForUncertainResultValue);
            sb.append(")");
            return sb.toString();
        }

        public PrivateData.PrivateDataBuilder tokenItem(final TokenItem tokenItem) {
            this.tokenItem = tokenItem;
            return this;
        }


        public PrivateData.PrivateDataBuilder tunnel(final Tunnel tunnel) {
            this.tunnel = tunnel;
            return this;
        }

        public PrivateData.PrivateDataBuilder type(final String type) {
            this.type = type;
            return this;
        }

        public PrivateData.PrivateDataBuilder window(final List<Window> window) {
            this.window = window;
            return this;
        }

        public PrivateData.PrivateDataBuilder windowResponse(final WindowResponse windowResponse) {
            this.windowResponse = windowResponse;
            return this;
        }
    }
}
