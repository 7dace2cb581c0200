/*
 * Holds a terminal's reply as mapped by Simple XML: status values arrive as attributes, the nested
 * Authorisation, Reconciliation and Terminal elements as objects, and any number of PrivateData
 * elements as a list. The PaymentResultConvertible accessors turn these into core result types.
 * Most private-data accessors walk the list in document order and return the value from the first
 * entry that carries it, so later entries with the same field are ignored. Depending on the
 * accessor, missing data yields an empty list, null, FALSE or an UNKNOWN constant.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.ReconciliationCardCircuitTotal;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalState;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import text.util.ValueChecks;

public class ServiceResponse extends Response implements PaymentResultConvertible {
    @Element(name = "Authorisation", required = false)
    private Authorisation authorisation;
    @Attribute(name = "CardReadingState", required = false)
    private String cardReadingState;
    @Attribute(name = "ElmeErrorCode", required = false)
    private String elmeErrorCode;
    @Attribute(name = "ElmeErrorText", required = false)
    private String elmeErrorText;
    /**
     * This field is primitive, so a reply without the attribute reads as false rather than null.
     * The same holds for UnauthorizedOfflineTransactions, while the Integer attributes stay null
     * when absent.
     */
    @Attribute(name = "HasMonetaryTransactions", required = false)
    private boolean hasMonetaryTransactions;
    @Attribute(name = "HostVersion", required = false)
    private String hostVersion;
    @Attribute(name = "KeyGenerationNumber", required = false)
    private Integer keyGenerationNumber;
    @Attribute(name = "KeyVersionNumber", required = false)
    private Integer keyVersionNumber;
    @Attribute(name = "PCIVersion", required = false)
    private Integer pCIVersion;
    @Attribute(name = "ProductTableVersion", required = false)
    private String productTableVersion;
    @Attribute(name = "RamSize", required = false)
    private Integer ramSize;
    @Element(name = "Reconciliation", required = false)
    private Reconciliation reconciliation;
    @Attribute(name = "SerialNumber", required = false)
    private String serialNumber;
    @Attribute(name = "SkState", required = false)
    private String skState;
    @Element(name = "Terminal", required = false)
    private Terminal terminal;
    @Attribute(name = "TerminalLocks", required = false)
    private Integer terminalLocks;
    @Attribute(name = "TerminalSecurityState", required = false)
    private String terminalSecurityState;
    @Attribute(name = "TerminalState", required = false)
    private String terminalState;
    @Attribute(name = "TraceNumber", required = false)
    private Integer traceNumber;
    @Attribute(name = "UnauthorizedOfflineTransactionCount", required = false)
    private Integer unauthorizedOfflineTransactionCount;
    @Attribute(name = "UnauthorizedOfflineTransactions", required = false)
    private boolean unauthorizedOfflineTransactions;
    @Attribute(name = "Version", required = false)
    private String version;
    /**
     * Inline list: each PrivateData child element becomes one entry, with no wrapping element.
     * Starting as an empty list lets the accessors stream it without a null check.
     */
    @ElementList(entry = "PrivateData", inline = true, required = false, type = DefaultPrivateData.class)
    private List<DefaultPrivateData> privateData = new ArrayList<>();

    /**
     * Wraps a single circuit name into a CardCircuits that holds the circuit CardCircuit.from
     * resolves for that name.
     */
    private static CardCircuits buildCardCircuits(String cardCircuitCollection$CardCircuit$Name) {
        return CardCircuits.builder().cardCircuit(CardCircuit.from(cardCircuitCollection$CardCircuit$Name)).build();
    }

    private static boolean isRegularCustomer(DefaultPrivateData data) {
        return data.regularCustomer() != null;
    }

    @Override
    public List<String> accounts() {
        // Takes the account list of the first entry that has one; if no entry does, an empty list
        // is returned rather than null.
        Optional<List<String>> required = privateData.stream().filter(defaultPrivateData -> defaultPrivateData.accounts() != null).findFirst().map(DefaultPrivateData::accounts);
        return required.orElseGet(Collections::emptyList);
    }

    @Override
    public List<CardCircuits> cardCircuits() {
        // Only the first entry with a card circuit collection is used, and each name in it becomes
        // its own CardCircuits. For example, a collection with names X and Y yields two
        // CardCircuits of one circuit each. If there is no collection, the result is an empty
        // list.
        Optional<List<CardCircuits>> required = privateData.stream().filter(defaultPrivateData -> defaultPrivateData.cardCircuitCollection() != null).findFirst().map(DefaultPrivateData::cardCircuitCollection).map(cardCircuitCollection -> cardCircuitCollection.cardCircuits.stream().map(ServiceResponse::buildCardCircuits).collect(Collectors.toList()));
        return required.orElseGet(Collections::emptyList);
    }

    @Override
    public String cardReadingState() {
        return cardReadingState;
    }

    @Override
    public Boolean cashbackPossible() {
        // Defaults to FALSE, not null, when no entry reports cashback.
        return privateData.stream()
                .filter(defaultPrivateData -> ValueChecks.isNotNull(defaultPrivateData.cashbackPossible()))
                .findFirst().map(DefaultPrivateData::cashbackPossible).orElse(Boolean.FALSE);
    }

    @Override
    public ConfigData configData() {
        // Selects the first entry whose type is exactly GetConfigData. If that entry has no config
        // data, the result is null even when a later matching entry has some, because the map runs
        // on the first match only.
        Optional<ConfigData> found = privateData.stream()
                .filter(defaultPrivateData -> defaultPrivateData.type() != null && defaultPrivateData.type().equals("GetConfigData"))
                .findFirst().map(DefaultPrivateData::configData);
        return found.orElse(null);
    }

    public List<String> customerReceipt() {
        // Unlike the list accessors above, a missing customer receipt returns null rather than an
        // empty list; merchantReceipt follows the same rule.
        Optional<List<String>> found = privateData.stream()
                .filter(defaultPrivateData -> ValueChecks.isNotNull(defaultPrivateData.customerReceipt()))
                .findFirst().map(DefaultPrivateData::customerReceipt);
        return found.orElse(null);
    }

    @Override
    public String elmeErrorCode() {
        return elmeErrorCode;
    }

    @Override
    public String elmeErrorText() {
        return elmeErrorText;
    }

    @Override
    public ElmeVersionInfo elmeVersionInfo() {
        // requestType comes from the parent Response. The version fields are only packaged for
        // ELME_VERSION_INFO replies; any other type returns null even if the attributes were sent.
        if (RequestType.ELME_VERSION_INFO.equals(requestType)) {
            return ElmeVersionInfo.builder()
                    .hasMonetaryTransactions(hasMonetaryTransactions)
                    .hostVersion(hostVersion)
                    .keyGenerationNumber(keyGenerationNumber)
                    .keyVersionNumber(keyVersionNumber)
                    .pCIVersion(pCIVersion)
                    .productTableVersion(productTableVersion)
                    .ramSize(ramSize)
                    .serialNumber(serialNumber)
                    .skState(skState)
                    .terminalLocks(terminalLocks)
                    .terminalSecurityState(terminalSecurityState)
                    .traceNumber(traceNumber)
                    .unauthorizedOfflineTransactions(unauthorizedOfflineTransactions)
                    .unauthorizedOfflineTransactionCount(unauthorizedOfflineTransactionCount)
                    .version(version)
                    .build();
        }
        return null;
    }

    @Override
    public String errorCode() {
        // The generic error accessors return the same ELME error code and text as the
        // ELME-specific ones.
        return elmeErrorCode;
    }

    @Override
    public String errorText() {
        return elmeErrorText;
    }

    public List<String> merchantReceipt() {
        Optional<List<String>> found = privateData.stream()
                .filter(defaultPrivateData -> ValueChecks.isNotNull(defaultPrivateData.merchantReceipt()))
                .findFirst().map(DefaultPrivateData::merchantReceipt);
        return found.orElse(null);
    }

    @Override
    public Boolean merchantReferenceNumber() {
        Optional<Boolean> found = privateData.stream()
                .filter(defaultPrivateData -> ValueChecks.isNotNull(defaultPrivateData.merchantReferenceNumber()))
                .findFirst().map(DefaultPrivateData::merchantReferenceNumber);
        return found.orElse(null);
    }

    @Override
    public List<String> oamServerApplications() {
        Optional<List<String>> required = privateData.stream()
                .filter(defaultPrivateData -> defaultPrivateData.oamServerApplications() != null)
                .findFirst().map(DefaultPrivateData::oamServerApplications);
        return required.orElseGet(Collections::emptyList);
    }

    @Override
    public PasswordCheck passwordCheck() {
        Optional<DefaultPrivateData> found = privateData.stream()
                .filter(defaultPrivateData -> defaultPrivateData.passwordCheck() != null)
                .findFirst();
        // The raw value is mapped through findByValue; when no entry carries a password check, the
        // result is UNKNOWN rather than null. passwordLevel below works the same way.
        return found.isPresent() ? PasswordCheck.findByValue(found.get().passwordCheck()) : PasswordCheck.UNKNOWN;
    }

    @Override
    public PasswordLevel passwordLevel() {
        Optional<DefaultPrivateData> found = privateData.stream()
                .filter(defaultPrivateData -> defaultPrivateData.passwordLevel() != null)
                .findFirst();
        return found.isPresent() ? PasswordLevel.findByValue(found.get().passwordLevel()) : PasswordLevel.UNKNOWN;
    }

    @Override
    public ReconciliationResponse reconciliation() {
        List<ReconciliationCardCircuitTotal> reconciliationCardCircuitTotals = new ArrayList<>();
        // A reply without a Reconciliation element returns null. With one, each total becomes one
        // card circuit total, so an element with three totals gives three entries.
        if (reconciliation != null) {
            for (TotalAmount totalAmount : reconciliation.totalAmount()) {
                // Currency.getInstance throws IllegalArgumentException for a currency code it does
                // not know, and the payment count is converted with intValue.
                Money amount = new Money(totalAmount.amount(), Currency.getInstance(totalAmount.currency()));
                reconciliationCardCircuitTotals.add(new ReconciliationCardCircuitTotal(amount, totalAmount.cardCircuit(), totalAmount.paymentType(), totalAmount.numberPayments().intValue()));
            }
            return new ReconciliationResponse(reconciliationCardCircuitTotals);
        }
        return null;
    }

    @Override
    public Boolean regularCustomer() {
        Optional<Boolean> found =
                privateData.stream()
                        .filter(ServiceResponse::isRegularCustomer)
                        .findFirst()
                        .map(DefaultPrivateData::regularCustomer);
        return found.orElse(null);
    }

    @Override
    public List<RequestType> requestTypes() {
        Optional<DefaultPrivateData> found = privateData.stream()
                .filter(defaultPrivateData -> defaultPrivateData.requestTypes() != null)
                .findFirst();
        // Returns the list held inside the first requestTypes wrapper found, or an empty list
        // otherwise.
        return found.isPresent() ? found.get().requestTypes().requestTypes : Collections.emptyList();
    }

    @Override
    public String serialNumber() {
        return serialNumber;
    }

    @Override
    public String terminalId() {
        // The terminal ID is read from the nested Terminal element and is null when the reply has
        // none.
        if (ValueChecks.isNotNull(terminal)) {
            return terminal.terminalID();
        } else {
            return null;
        }
    }

    @Override
    public TerminalState terminalState() {
        // The raw attribute, which may be null when absent, is passed straight to findByValue.
        return TerminalState.findByValue(terminalState);
    }

    @Override
    public String timestamp() {
        // The timestamp comes from the Authorisation element and is null without one.
        if (ValueChecks.isNotNull(authorisation)) {
            return authorisation.timestamp();
        } else {
            return null;
        }
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static CardCircuits a(String cardCircuitName) {
        // Gives the same result as buildCardCircuits for the given name.
        return buildCardCircuits(cardCircuitName);
    }

    /**
     * Public form of isRegularCustomer: true when the entry's regular customer value is non-null.
     */
    public static boolean b(DefaultPrivateData data) {
        return isRegularCustomer(data);
    }
}
