/*
 * Holds a large set of optional values as one mutable bean that Simple XML binds to a PrivateData
 * element: most fields map to optional child elements, one maps to the type attribute, and three
 * carry no XML annotation at all. Objects come from one of three places. The no-argument
 * constructor seeds five fields with fresh defaults. The all-arguments constructor stores exactly
 * what it is given. The nested builder applies those same five defaults only to fields it was
 * never handed. Fluent setters and plain getters then read and write the fields in place, sharing
 * references with callers, and configData folds the available languages, processing units and
 * configuration map into a ConfigData.
 */
package eu.elnerex.mapi.opi.de.payment;

import app.group.MappingFunction;

import eu.elnerex.mapi.core.api.request.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.opi.de.payment.administration.NFCData;
import eu.elnerex.mapi.opi.de.payment.convert.DefaultPrivateDataConverter;
import eu.elnerex.mapi.opi.de.payment.machine.AdditionalReceiptText;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.convert.Convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Binds the class to a PrivateData XML element; the Convert annotation names a converter class for
 * it, which Simple XML consults only when serialization runs with an annotation-aware strategy.
 */
@Root(name = "PrivateData")
@Convert(value = DefaultPrivateDataConverter.class)
public class DefaultPrivateData implements PrivateData {

    /**
     * Each default factory builds a new object on every call, so no two beans or builds share a
     * default list or map; adding to one object's accounts leaves every other object's accounts
     * untouched.
     */
    private static List<String> createDefaultAccounts() {
        return new ArrayList<>();
    }

    private static List<String> createDefaultOamServerApplications() {
        return new ArrayList<>();
    }

    /**
     * An empty list as default keeps configData on its early-return path until processing units
     * are supplied.
     */
    private static List<ProcessingUnit> createDefaultProcessingUnits() {
        return new ArrayList<>();
    }

    /**
     * Default is true, so a bean made with the no-argument constructor, or by a builder that never
     * calls sendTimedOutForUncertainResult, carries true rather than null.
     */
    private static Boolean createDefaultSendTimedOutForUncertainResult() {
        return true;
    }

    /**
     * A HashMap default lets addConfigurationData work straight away; a null passed in later
     * through the setter or the all-arguments constructor makes that method throw
     * NullPointerException.
     */
    private static Map<String, String> createDefaultTerminalConfigurationData() {
        return new HashMap<>();
    }

    /**
     * Seeds only the five defaulted fields; every other field, including customerReceipt and
     * merchantReceipt, starts null, so receipt lines cannot be added until a list is set.
     */
    public DefaultPrivateData() {
        this.oamServerApplications = DefaultPrivateData.createDefaultOamServerApplications();
        this.processingUnits = DefaultPrivateData.createDefaultProcessingUnits();
        this.sendTimedOutForUncertainResult = DefaultPrivateData.createDefaultSendTimedOutForUncertainResult();
        this.accounts = DefaultPrivateData.createDefaultAccounts();
        this.terminalConfigurationData = DefaultPrivateData.createDefaultTerminalConfigurationData();
    }

    /**
     * The account Ids
     */
    @ElementList(entry = "Account", inline = true, required = false)
    public List<String> accounts;

    /**
     * Inline lists are written as repeated sibling elements directly inside PrivateData, here
     * OAMApplication, with no wrapping element; required=false lets them be absent.
     */
    @ElementList(entry = "OAMApplication", inline = true, required = false)
    private List<String> oamServerApplications;

    /**
     * Data of the processing units involved.
     */
    @ElementList(entry = "ProcessingUnit", inline = true, required = false)
    private List<ProcessingUnit> processingUnits;

    /**
     * A Boolean wrapper rather than boolean, so null remains possible when set explicitly, even
     * though the no-argument constructor and an untouched builder both produce true.
     */
    @Element(name = "SendTimedOutForUncertainResult", required = false)
    private Boolean sendTimedOutForUncertainResult;

    /**
     * Fluent setters like this one store the given reference as is and return the same object, so
     * calls can be chained and later changes to the passed list show through this bean.
     */
    public DefaultPrivateData accounts(List<String> accounts) {
        this.accounts = accounts;
        return this;
    }

    /**
     * Delegates to Map.put, so a repeated key replaces its earlier value; throws
     * NullPointerException when terminalConfigurationData is null, and whether null keys or values
     * are accepted depends on the map implementation held.
     */
    public void addConfigurationData(String key, String value) {
        this.terminalConfigurationData.put(key, value);
    }

    /**
     * Silently drops the line while customerReceipt is null, which is its state after either
     * default path; the held list must also accept add, so an unmodifiable list would make this
     * throw UnsupportedOperationException.
     */
    public void addCustomerReceiptLine(String line) {
        if (this.customerReceipt != null) {
            this.customerReceipt.add(line);
        }
    }

    /**
     * Same rule as for the customer receipt: the line is discarded while merchantReceipt is null,
     * and nothing signals that it was lost.
     */
    public void addMerchantReceiptLine(String line) {
        if (this.merchantReceipt != null) {
            this.merchantReceipt.add(line);
        }
    }

    public DefaultPrivateData additionalHostData(String additionalHostData) {
        this.additionalHostData = additionalHostData;
        return this;
    }

    public DefaultPrivateData additionalText(List<AdditionalReceiptText> additionalText) {
        this.additionalText = additionalText;
        return this;
    }

    public DefaultPrivateData ageVerification(AgeVerification ageVerification) {
        this.ageVerification = ageVerification;
        return this;
    }

    /**
     * configData splits this string on comma plus space, so a null value is only tolerated while
     * there are no processing units.
     */
    public DefaultPrivateData availableLanguages(String availableLanguages) {
        this.availableLanguages = availableLanguages;
        return this;
    }

    public DefaultPrivateData callTMS(String callTMS) {
        this.callTMS = callTMS;
        return this;
    }

    public DefaultPrivateData cardCircuitCollection(CardCircuitCollection cardCircuitCollection) {
        this.cardCircuitCollection = cardCircuitCollection;
        return this;
    }

    public DefaultPrivateData cardRead(CardRead cardRead) {
        this.cardRead = cardRead;
        return this;
    }

    public DefaultPrivateData cashbackPossible(Boolean cashbackPossible) {
        this.cashbackPossible = cashbackPossible;
        return this;
    }

    /**
     * Null and empty processing units are treated alike, returning a default ConfigData without
     * touching the languages or the configuration map.
     */
    public ConfigData configData() {
        if (this.processingUnits == null || this.processingUnits.isEmpty()) {
            return new ConfigData();
        }
        // With at least one unit present, availableLanguages must be non-null, because it is split
        // on the exact separator comma plus space: "a, b, c" yields three parts, while "a,b" stays
        // one part. Units become map entries through two MappingFunction instances;
        // Collectors.toMap throws IllegalStateException if two units yield the same key and
        // NullPointerException on a null value. The TreeMap copy then orders entries by key, which
        // requires comparable keys. The configuration map is passed by reference, not copied here.
        return new ConfigData(
                (List) Arrays.stream(this.availableLanguages.split(", ")).map(new MappingFunction(9)).collect(Collectors.toList()),
                new TreeMap((java.util.Map) this.processingUnits.stream().collect(Collectors.toMap(new MappingFunction(10), new MappingFunction(11)))),
                this.terminalConfigurationData
        );
    }

    public DefaultPrivateData customerEmailAddress(String customerEmailAddress) {
        this.customerEmailAddress = customerEmailAddress;
        return this;
    }

    /**
     * Setting a list here is what enables addCustomerReceiptLine; the list is held directly, so
     * lines added later also appear in the caller's list.
     */
    public DefaultPrivateData customerReceipt(List<String> customerReceipt) {
        this.customerReceipt = customerReceipt;
        return this;
    }

    public DefaultPrivateData externalTransaction(ExternalTransaction externalTransaction) {
        this.externalTransaction = externalTransaction;
        return this;
    }

    public DefaultPrivateData factorySettings(String factorySettings) {
        this.factorySettings = factorySettings;
        return this;
    }

    public DefaultPrivateData hashData(String hashData) {
        this.hashData = hashData;
        return this;
    }

    public DefaultPrivateData lastReceiptNumber(String lastReceiptNumber) {
        this.lastReceiptNumber = lastReceiptNumber;
        return this;
    }

    public DefaultPrivateData merchandiseDataContainer(MerchandiseDataContainer merchandiseDataContainer) {
        this.merchandiseDataContainer = merchandiseDataContainer;
        return this;
    }

    public DefaultPrivateData merchantEmailAddress(String merchantEmailAddress) {
        this.merchantEmailAddress = merchantEmailAddress;
        return this;
    }

    /**
     * Setting a list here enables addMerchantReceiptLine, with the same sharing of the caller's
     * list.
     */
    public DefaultPrivateData merchantReceipt(List<String> merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
        return this;
    }

    public DefaultPrivateData merchantReferenceNumber(Boolean merchantReferenceNumber) {
        this.merchantReferenceNumber = merchantReferenceNumber;
        return this;
    }

    public DefaultPrivateData nfcData(NFCData nfcData) {
        this.nfcData = nfcData;
        return this;
    }

    public DefaultPrivateData oamServerApplications(List<String> oamServerApplications) {
        this.oamServerApplications = oamServerApplications;
        return this;
    }

    public DefaultPrivateData partialApprovalAllowed(Boolean partialApprovalAllowed) {
        this.partialApprovalAllowed = partialApprovalAllowed;
        return this;
    }

    public DefaultPrivateData passwordCheck(String passwordCheck) {
        this.passwordCheck = passwordCheck;
        return this;
    }

    public DefaultPrivateData passwordLevel(String passwordLevel) {
        this.passwordLevel = passwordLevel;
        return this;
    }

    public DefaultPrivateData paymentCorrelationId(String paymentCorrelationId) {
        this.paymentCorrelationId = paymentCorrelationId;
        return this;
    }

    public DefaultPrivateData prepaidCard(String prepaidCard) {
        this.prepaidCard = prepaidCard;
        return this;
    }

    /**
     * Passing null or an empty list makes configData return an empty ConfigData.
     */
    public DefaultPrivateData processingUnits(List<ProcessingUnit> processingUnits) {
        this.processingUnits = processingUnits;
        return this;
    }

    public DefaultPrivateData receiptMode(String receiptMode) {
        this.receiptMode = receiptMode;
        return this;
    }

    public DefaultPrivateData reducedTaxAmount(BigDecimal reducedTaxAmount) {
        this.reducedTaxAmount = reducedTaxAmount;
        return this;
    }

    public DefaultPrivateData regularCustomer(Boolean regularCustomer) {
        this.regularCustomer = regularCustomer;
        return this;
    }

    public DefaultPrivateData requestTypes(RequestTypes requestTypes) {
        this.requestTypes = requestTypes;
        return this;
    }

    public DefaultPrivateData sendDigitalReceiptURL(Boolean sendDigitalReceiptURL) {
        this.sendDigitalReceiptURL = sendDigitalReceiptURL;
        return this;
    }

    /**
     * Replaces the default true; a null argument is stored as given.
     */
    public DefaultPrivateData sendTimedOutForUncertainResult(Boolean sendTimedOutForUncertainResult) {
        this.sendTimedOutForUncertainResult = sendTimedOutForUncertainResult;
        return this;
    }

    public DefaultPrivateData serialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    /**
     * Replaces the map wholesale; entries added earlier through addConfigurationData stay in the
     * old map and are not carried over.
     */
    public DefaultPrivateData terminalConfigurationData(Map<String, String> terminalConfigurationData) {
        this.terminalConfigurationData = terminalConfigurationData;
        return this;
    }

    public DefaultPrivateData terminalID(String terminalID) {
        this.terminalID = terminalID;
        return this;
    }

    public DefaultPrivateData type(String type) {
        this.type = type;
        return this;
    }

    public DefaultPrivateData voiceReferralAID(String voiceReferralAID) {
        this.voiceReferralAID = voiceReferralAID;
        return this;
    }

    /**
     * The public static default accessors return raw types and hand out a new instance on each
     * call through the private factories; the builder calls them for defaulted fields it was never
     * given.
     */
    public static List defaultAccounts() {
        return DefaultPrivateData.createDefaultAccounts();
    }

    public static List defaultOamServerApplications() {
        return DefaultPrivateData.createDefaultOamServerApplications();
    }

    /**
     * Each call returns a new builder with every field unset; see build for how defaults are
     * applied.
     */
    public static DefaultPrivateData.DefaultPrivateDataBuilder builder() {
        return new DefaultPrivateData.DefaultPrivateDataBuilder();
    }

    public static List defaultProcessingUnits() {
        return DefaultPrivateData.createDefaultProcessingUnits();
    }

    public static Boolean defaultSendTimedOutForUncertainResult() {
        return DefaultPrivateData.createDefaultSendTimedOutForUncertainResult();
    }

    public static Map defaultTerminalConfigurationData() {
        return DefaultPrivateData.createDefaultTerminalConfigurationData();
    }

    /**
     * Assigns every argument directly, with no defaulting or copying, so nulls passed here stay
     * null, unlike the no-argument constructor. build passes its values positionally, so adding or
     * reordering a field means changing both places together.
     */
    public DefaultPrivateData(CardRead cardRead, MerchandiseDataContainer merchandiseDataContainer, String lastReceiptNumber, String additionalHostData, String callTMS, String factorySettings, List<String> oamServerApplications, String type, String terminalID, String availableLanguages, List<ProcessingUnit> processingUnits, CardCircuitCollection cardCircuitCollection, RequestTypes requestTypes, String merchantEmailAddress, String customerEmailAddress, String voiceReferralAID, List<AdditionalReceiptText> additionalText, String paymentCorrelationId, NFCData nfcData, BigDecimal reducedTaxAmount, String prepaidCard, String serialNumber, String passwordLevel, String passwordCheck, Boolean partialApprovalAllowed, Boolean cashbackPossible, ExternalTransaction externalTransaction, Boolean merchantReferenceNumber, Boolean sendDigitalReceiptURL, String receiptMode, Boolean regularCustomer, Boolean sendTimedOutForUncertainResult, AgeVerification ageVerification, String hashData, List<String> accounts, Map<String, String> terminalConfigurationData, List<String> customerReceipt, List<String> merchantReceipt) {
        this.cardRead = cardRead;
        this.merchandiseDataContainer = merchandiseDataContainer;
        this.lastReceiptNumber = lastReceiptNumber;
        this.additionalHostData = additionalHostData;
        this.callTMS = callTMS;
        this.factorySettings = factorySettings;
        this.oamServerApplications = oamServerApplications;
        this.type = type;
        this.terminalID = terminalID;
        this.availableLanguages = availableLanguages;
        this.processingUnits = processingUnits;
        this.cardCircuitCollection = cardCircuitCollection;
        this.requestTypes = requestTypes;
        this.merchantEmailAddress = merchantEmailAddress;
        this.customerEmailAddress = customerEmailAddress;
        this.voiceReferralAID = voiceReferralAID;
        this.additionalText = additionalText;
        this.paymentCorrelationId = paymentCorrelationId;
        this.nfcData = nfcData;
        this.reducedTaxAmount = reducedTaxAmount;
        this.prepaidCard = prepaidCard;
        this.serialNumber = serialNumber;
        this.passwordLevel = passwordLevel;
        this.passwordCheck = passwordCheck;
        this.partialApprovalAllowed = partialApprovalAllowed;
        this.cashbackPossible = cashbackPossible;
        this.externalTransaction = externalTransaction;
        this.merchantReferenceNumber = merchantReferenceNumber;
        this.sendDigitalReceiptURL = sendDigitalReceiptURL;
        this.receiptMode = receiptMode;
        this.regularCustomer = regularCustomer;
        this.sendTimedOutForUncertainResult = sendTimedOutForUncertainResult;
        this.ageVerification = ageVerification;
        this.hashData = hashData;
        this.accounts = accounts;
        this.terminalConfigurationData = terminalConfigurationData;
        this.customerReceipt = customerReceipt;
        this.merchantReceipt = merchantReceipt;
    }

    /**
     * Getters return the held references, so changing a returned list or map changes this object's
     * state as well.
     */
    public List<String> accounts() {
        return this.accounts;
    }

    public String additionalHostData() {
        return this.additionalHostData;
    }

    public List<AdditionalReceiptText> additionalText() {
        return this.additionalText;
    }

    public AgeVerification ageVerification() {
        return this.ageVerification;
    }

    public String availableLanguages() {
        return this.availableLanguages;
    }

    public String callTMS() {
        return this.callTMS;
    }

    public CardCircuitCollection cardCircuitCollection() {
        return this.cardCircuitCollection;
    }

    public CardRead cardRead() {
        return this.cardRead;
    }

    public Boolean cashbackPossible() {
        return this.cashbackPossible;
    }

    public String customerEmailAddress() {
        return this.customerEmailAddress;
    }

    /**
     * Null until a list is set, since neither default path gives receipts a value.
     */
    public List<String> customerReceipt() {
        return this.customerReceipt;
    }

    public ExternalTransaction externalTransaction() {
        return this.externalTransaction;
    }

    public String factorySettings() {
        return this.factorySettings;
    }

    public String hashData() {
        return this.hashData;
    }

    public String lastReceiptNumber() {
        return this.lastReceiptNumber;
    }

    public MerchandiseDataContainer merchandiseDataContainer() {
        return this.merchandiseDataContainer;
    }

    public String merchantEmailAddress() {
        return this.merchantEmailAddress;
    }

    /**
     * Null until a list is set, like the customer receipt.
     */
    public List<String> merchantReceipt() {
        return this.merchantReceipt;
    }

    public Boolean merchantReferenceNumber() {
        return this.merchantReferenceNumber;
    }

    public NFCData nfcData() {
        return this.nfcData;
    }

    public List<String> oamServerApplications() {
        return this.oamServerApplications;
    }

    public Boolean partialApprovalAllowed() {
        return this.partialApprovalAllowed;
    }

    public String passwordCheck() {
        return this.passwordCheck;
    }

    public String passwordLevel() {
        return this.passwordLevel;
    }

    public String paymentCorrelationId() {
        return this.paymentCorrelationId;
    }

    public String prepaidCard() {
        return this.prepaidCard;
    }

    /**
     * May be null if set that way; configData treats null the same as an empty list.
     */
    public List<ProcessingUnit> processingUnits() {
        return this.processingUnits;
    }

    public String receiptMode() {
        return this.receiptMode;
    }

    public BigDecimal reducedTaxAmount() {
        return this.reducedTaxAmount;
    }

    public Boolean regularCustomer() {
        return this.regularCustomer;
    }

    public RequestTypes requestTypes() {
        return this.requestTypes;
    }

    public Boolean sendDigitalReceiptURL() {
        return this.sendDigitalReceiptURL;
    }

    /**
     * True for beans from the no-argument constructor or an untouched builder; null or false only
     * when set explicitly.
     */
    public Boolean sendTimedOutForUncertainResult() {
        return this.sendTimedOutForUncertainResult;
    }

    public String serialNumber() {
        return this.serialNumber;
    }

    /**
     * The same map instance that configData hands on to ConfigData.
     */
    public Map<String, String> terminalConfigurationData() {
        return this.terminalConfigurationData;
    }

    public String terminalID() {
        return this.terminalID;
    }

    public String type() {
        return this.type;
    }

    public String voiceReferralAID() {
        return this.voiceReferralAID;
    }

    /**
     * required=false marks each element below as optional for Simple XML's annotation mapping;
     * when one is absent the field keeps its constructor value.
     */
    @Element(name = "CardRead", required = false)
    private CardRead cardRead;

    @Element(name = "MerchandiseDataContainer", required = false)
    private MerchandiseDataContainer merchandiseDataContainer;

    @Element(name = "LastReceiptNumber", required = false)
    private String lastReceiptNumber;

    @Element(name = "AdditionalHostData", required = false)
    private String additionalHostData;

    @Element(name = "CallTMS", required = false)
    private String callTMS;

    @Element(name = "FactorySettings", required = false)
    private String factorySettings;

    /**
     * Maps to an attribute named type on the PrivateData element itself, not to a child element.
     */
    @Attribute(name = "type", required = false)
    private String type;

    @Element(name = "TerminalID", required = false)
    private String terminalID;

    /**
     * Held as a single string; configData splits it into parts on comma plus space.
     */
    @Element(name = "AvailableLanguages", required = false)
    private String availableLanguages;

    /**
     * cardCircuitCollection, requestTypes and regularCustomer are public fields, so code can
     * change them directly as well as through the fluent setters.
     */
    @Element(name = "CardCircuitCollection", required = false)
    public CardCircuitCollection cardCircuitCollection;

    @Element(name = "RequestTypes", required = false)
    public RequestTypes requestTypes;

    @Element(name = "MerchantEmailAddress", required = false)
    private String merchantEmailAddress;

    @Element(name = "CustomerEmailAddress", required = false)
    private String customerEmailAddress;

    @Element(name = "VoiceReferralAID", required = false)
    private String voiceReferralAID;

    /**
     * Written as repeated AdditionalText siblings with no wrapper, like the other inline lists.
     */
    @ElementList(entry = "AdditionalText", inline = true, required = false)
    private List<AdditionalReceiptText> additionalText;

    @Element(name = "PaymentCorrelationId", required = false)
    private String paymentCorrelationId;

    @Element(name = "NFCData", required = false)
    private NFCData nfcData;

    /**
     * Path plus Text bind the amount to the text content of a ReducedTaxAmount child element,
     * which Simple XML converts to and from BigDecimal.
     */
    @Path(value = "ReducedTaxAmount")
    @Text(required = false)
    protected BigDecimal reducedTaxAmount;

    @Element(name = "PrepaidCard", required = false)
    private String prepaidCard;

    @Element(name = "SerialNumber", required = false)
    private String serialNumber;

    @Element(name = "PasswordLevel", required = false)
    private String passwordLevel;

    @Element(name = "PasswordCheck", required = false)
    private String passwordCheck;

    /**
     * Boolean wrappers here stay null when never set, which is distinct from false.
     */
    @Element(name = "PartialApprovalAllowed", required = false)
    private Boolean partialApprovalAllowed;

    @Element(name = "CashbackPossible", required = false)
    private Boolean cashbackPossible;

    @Element(name = "ExternalTransaction", required = false)
    protected ExternalTransaction externalTransaction;

    @Element(name = "MerchantReferenceNumber", required = false)
    private Boolean merchantReferenceNumber;

    @Element(name = "SendDigitalReceiptURL", required = false)
    private Boolean sendDigitalReceiptURL;

    @Element(name = "ReceiptMode", required = false)
    private String receiptMode;

    @Element(name = "RegularCustomer", required = false)
    public Boolean regularCustomer;

    @Element(name = "AgeVerification", required = false)
    private AgeVerification ageVerification;

    @Element(name = "HashData", required = false)
    private String hashData;

    /**
     * This field and the two receipt lists carry no XML annotation, unlike the fields above; in
     * this class they are reached only through the constructors, setters, getters and add methods.
     */
    private Map<String, String> terminalConfigurationData;

    private List<String> customerReceipt;

    private List<String> merchantReceipt;

    /**
     * Gathers values one at a time and builds a DefaultPrivateData through the all-arguments
     * constructor. For the five fields that have defaults it keeps a value plus a flag, so an
     * explicit null is kept as null while a field never touched receives a fresh default.
     */
    public static class DefaultPrivateDataBuilder {
        private CardRead cardRead;

        private MerchandiseDataContainer merchandiseDataContainer;

        private String lastReceiptNumber;

        private String additionalHostData;

        private String callTMS;

        private String factorySettings;

        /**
         * In each Value and Set pair, the flag rather than a null check decides whether build
         * substitutes the default.
         */
        private List<String> oamServerApplicationsValue;

        private boolean oamServerApplicationsSet;

        private String type;

        private String terminalID;

        private String availableLanguages;

        private List<ProcessingUnit> processingUnitsValue;

        private boolean processingUnitsSet;

        private CardCircuitCollection cardCircuitCollection;

        private RequestTypes requestTypes;

        private String merchantEmailAddress;

        private String customerEmailAddress;

        private String voiceReferralAID;

        private List<AdditionalReceiptText> additionalText;

        private String paymentCorrelationId;

        private NFCData nfcData;

        private BigDecimal reducedTaxAmount;

        private String prepaidCard;

        private String serialNumber;

        private String passwordLevel;

        private String passwordCheck;

        private Boolean partialApprovalAllowed;

        private Boolean cashbackPossible;

        private ExternalTransaction externalTransaction;

        private Boolean merchantReferenceNumber;

        private Boolean sendDigitalReceiptURL;

        private String receiptMode;

        private Boolean regularCustomer;

        /**
         * builder().sendTimedOutForUncertainResult(null).build() yields null, while omitting the
         * call yields true.
         */
        private Boolean sendTimedOutForUncertainResultValue;

        private boolean sendTimedOutForUncertainResultSet;

        private AgeVerification ageVerification;

        private String hashData;

        private List<String> accountsValue;

        private boolean accountsSet;

        private Map<String, String> terminalConfigurationDataValue;

        private boolean terminalConfigurationDataSet;

        private List<String> customerReceipt;

        private List<String> merchantReceipt;

        /**
         * Marks accounts as given even for a null argument, so build then keeps null instead of
         * creating an empty list.
         */
        public DefaultPrivateData.DefaultPrivateDataBuilder accounts(List<String> accounts) {
            this.accountsValue = accounts;
            this.accountsSet = true;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder additionalHostData(String additionalHostData) {
            this.additionalHostData = additionalHostData;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder additionalText(List<AdditionalReceiptText> additionalText) {
            this.additionalText = additionalText;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder ageVerification(AgeVerification ageVerification) {
            this.ageVerification = ageVerification;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder availableLanguages(String availableLanguages) {
            this.availableLanguages = availableLanguages;
            return this;
        }

        /**
         * Reads the builder without resetting it, so calling build twice gives two objects that
         * share any list, map or other reference passed in, while each unset defaulted field gets
         * its own new instance. Example: after only accounts(list) is called, accounts is that
         * list, processingUnits and oamServerApplications are new empty lists,
         * sendTimedOutForUncertainResult is true, terminalConfigurationData is a new empty
         * HashMap, and every other field is null.
         */
        public DefaultPrivateData build() {
            List<String> oamServerApplications = this.oamServerApplicationsValue;
            if (!this.oamServerApplicationsSet) {
                oamServerApplications = DefaultPrivateData.defaultOamServerApplications();
            }
            List<ProcessingUnit> processingUnits = this.processingUnitsValue;
            if (!this.processingUnitsSet) {
                processingUnits = DefaultPrivateData.defaultProcessingUnits();
            }
            // Same flag rule for the Boolean: only an unset flag turns the value into true, and an
            // explicit null passes through.
            Boolean sendTimedOutForUncertainResult = this.sendTimedOutForUncertainResultValue;
            if (!this.sendTimedOutForUncertainResultSet) {
                sendTimedOutForUncertainResult = DefaultPrivateData.defaultSendTimedOutForUncertainResult();
            }
            List<String> accounts = this.accountsValue;
            if (!this.accountsSet) {
                accounts = DefaultPrivateData.defaultAccounts();
            }
            Map<String, String> terminalConfigurationData = this.terminalConfigurationDataValue;
            if (!this.terminalConfigurationDataSet) {
                terminalConfigurationData = DefaultPrivateData.defaultTerminalConfigurationData();
            }
            // Arguments must follow the constructor's parameter order exactly; many neighbours
            // share the String or Boolean type, so a swap would still compile and put values into
            // the wrong fields.
            return new DefaultPrivateData(this.cardRead, this.merchandiseDataContainer, this.lastReceiptNumber, this.additionalHostData, this.callTMS, this.factorySettings, oamServerApplications, this.type, this.terminalID, this.availableLanguages, processingUnits, this.cardCircuitCollection, this.requestTypes, this.merchantEmailAddress, this.customerEmailAddress, this.voiceReferralAID, this.additionalText, this.paymentCorrelationId, this.nfcData, this.reducedTaxAmount, this.prepaidCard, this.serialNumber, this.passwordLevel, this.passwordCheck, this.partialApprovalAllowed, this.cashbackPossible, this.externalTransaction, this.merchantReferenceNumber, this.sendDigitalReceiptURL, this.receiptMode, this.regularCustomer, sendTimedOutForUncertainResult, this.ageVerification, this.hashData, accounts, terminalConfigurationData, this.customerReceipt, this.merchantReceipt);
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder callTMS(String callTMS) {
            this.callTMS = callTMS;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder cardCircuitCollection(CardCircuitCollection cardCircuitCollection) {
            this.cardCircuitCollection = cardCircuitCollection;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder cardRead(CardRead cardRead) {
            this.cardRead = cardRead;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder cashbackPossible(Boolean cashbackPossible) {
            this.cashbackPossible = cashbackPossible;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder customerEmailAddress(String customerEmailAddress) {
            this.customerEmailAddress = customerEmailAddress;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder customerReceipt(List<String> customerReceipt) {
            this.customerReceipt = customerReceipt;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder externalTransaction(ExternalTransaction externalTransaction) {
            this.externalTransaction = externalTransaction;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder factorySettings(String factorySettings) {
            this.factorySettings = factorySettings;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder hashData(String hashData) {
            this.hashData = hashData;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder lastReceiptNumber(String lastReceiptNumber) {
            this.lastReceiptNumber = lastReceiptNumber;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder merchandiseDataContainer(MerchandiseDataContainer merchandiseDataContainer) {
            this.merchandiseDataContainer = merchandiseDataContainer;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder merchantEmailAddress(String merchantEmailAddress) {
            this.merchantEmailAddress = merchantEmailAddress;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder merchantReceipt(List<String> merchantReceipt) {
            this.merchantReceipt = merchantReceipt;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder merchantReferenceNumber(Boolean merchantReferenceNumber) {
            this.merchantReferenceNumber = merchantReferenceNumber;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder nfcData(NFCData nfcData) {
            this.nfcData = nfcData;
            return this;
        }

        /**
         * Like accounts, this sets the flag even for null, which build then keeps.
         */
        public DefaultPrivateData.DefaultPrivateDataBuilder oamServerApplications(List<String> oamServerApplications) {
            this.oamServerApplicationsValue = oamServerApplications;
            this.oamServerApplicationsSet = true;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder partialApprovalAllowed(Boolean partialApprovalAllowed) {
            this.partialApprovalAllowed = partialApprovalAllowed;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder passwordCheck(String passwordCheck) {
            this.passwordCheck = passwordCheck;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder passwordLevel(String passwordLevel) {
            this.passwordLevel = passwordLevel;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder paymentCorrelationId(String paymentCorrelationId) {
            this.paymentCorrelationId = paymentCorrelationId;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder prepaidCard(String prepaidCard) {
            this.prepaidCard = prepaidCard;
            return this;
        }

        /**
         * An explicit null or empty list here makes configData on the built object return an empty
         * ConfigData.
         */
        public DefaultPrivateData.DefaultPrivateDataBuilder processingUnits(List<ProcessingUnit> processingUnits) {
            this.processingUnitsValue = processingUnits;
            this.processingUnitsSet = true;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder receiptMode(String receiptMode) {
            this.receiptMode = receiptMode;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder reducedTaxAmount(BigDecimal reducedTaxAmount) {
            this.reducedTaxAmount = reducedTaxAmount;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder regularCustomer(Boolean regularCustomer) {
            this.regularCustomer = regularCustomer;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder requestTypes(RequestTypes requestTypes) {
            this.requestTypes = requestTypes;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder sendDigitalReceiptURL(Boolean sendDigitalReceiptURL) {
            this.sendDigitalReceiptURL = sendDigitalReceiptURL;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder sendTimedOutForUncertainResult(Boolean sendTimedOutForUncertainResult) {
            this.sendTimedOutForUncertainResultValue = sendTimedOutForUncertainResult;
            this.sendTimedOutForUncertainResultSet = true;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        /**
         * The flag is set even for null, and a bean built with a null map throws on
         * addConfigurationData.
         */
        public DefaultPrivateData.DefaultPrivateDataBuilder terminalConfigurationData(Map<String, String> terminalConfigurationData) {
            this.terminalConfigurationDataValue = terminalConfigurationData;
            this.terminalConfigurationDataSet = true;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder terminalID(String terminalID) {
            this.terminalID = terminalID;
            return this;
        }

        @Override
        public String toString() {
            // Prints the five defaulted fields under names ending in $value with their raw stored
            // values, so an unset field prints null even though build would substitute a default;
            // the Set flags are not printed.
            return "DefaultPrivateData.DefaultPrivateDataBuilder(cardRead=" + this.cardRead + ", merchandiseDataContainer=" + this.merchandiseDataContainer + ", lastReceiptNumber=" + this.lastReceiptNumber + ", additionalHostData=" + this.additionalHostData + ", callTMS=" + this.callTMS + ", factorySettings=" + this.factorySettings + ", oamServerApplications$value=" + this.oamServerApplicationsValue + ", type=" + this.type + ", terminalID=" + this.terminalID + ", availableLanguages=" + this.availableLanguages + ", processingUnits$value=" + this.processingUnitsValue + ", cardCircuitCollection=" + this.cardCircuitCollection + ", requestTypes=" + this.requestTypes + ", merchantEmailAddress=" + this.merchantEmailAddress + ", customerEmailAddress=" + this.customerEmailAddress + ", voiceReferralAID=" + this.voiceReferralAID + ", additionalText=" + this.additionalText + ", paymentCorrelationId=" + this.paymentCorrelationId + ", nfcData=" + this.nfcData + ", reducedTaxAmount=" + this.reducedTaxAmount + ", prepaidCard=" + this.prepaidCard + ", serialNumber=" + this.serialNumber + ", passwordLevel=" + this.passwordLevel + ", passwordCheck=" + this.passwordCheck + ", partialApprovalAllowed=" + this.partialApprovalAllowed + ", cashbackPossible=" + this.cashbackPossible + ", externalTransaction=" + this.externalTransaction + ", merchantReferenceNumber=" + this.merchantReferenceNumber + ", sendDigitalReceiptURL=" + this.sendDigitalReceiptURL + ", receiptMode=" + this.receiptMode + ", regularCustomer=" + this.regularCustomer + ", sendTimedOutForUncertainResult$value=" + this.sendTimedOutForUncertainResultValue + ", ageVerification=" + this.ageVerification + ", hashData=" + this.hashData + ", accounts$value=" + this.accountsValue + ", terminalConfigurationData$value=" + this.terminalConfigurationDataValue + ", customerReceipt=" + this.customerReceipt + ", merchantReceipt=" + this.merchantReceipt + ")";
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder type(String type) {
            this.type = type;
            return this;
        }

        public DefaultPrivateData.DefaultPrivateDataBuilder voiceReferralAID(String voiceReferralAID) {
            this.voiceReferralAID = voiceReferralAID;
            return this;
        }
    }
}
