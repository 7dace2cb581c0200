package billing;

import android.os.PersistableBundle;

import app.dispatch.LocalizedName;
import app.payment.ChannelType;
import app.receipt.layout.CharSymbol;
import app.receipt.layout.CodeName;
import app.receipt.layout.Described;
import app.receipt.layout.Money2;
import app.receipt.layout.ReceiptPrintSettings;
import app.receipt.layout.TransactionStatus;

/**
 * A transaction as the payment service reports it (payment, refund or cancellation). The
 * constructor takes every field in the order TransactionHandler copies them. Several readers know
 * some fields under other names; those names are set from the same values (requestId and id are
 * the transaction id, time the timestamp, status the status name, total the money, type the
 * transaction type, partialPan the card mask, cvm the verification symbol, origin the channel,
 * product the product key, storeId the store's id, card the provider's name and scheme).
 */
public final class RefundResponse {
    public final String transactionId;
    public final ChannelType channel;
    public final TypedName typedName;
    public final String merchantId;
    public final String terminalId;
    public final String authorizationCode;
    public final String reference;
    public final CharSymbol symbol;
    public final String cardMask;
    public final long amount;
    public final String currency;
    public final Store store;
    public final CaseInsensitiveName caseInsensitiveName;
    public final String batchNumber;
    public final String sequenceNumber;
    public final long timestamp;
    public final ProductKey productKey;
    public final Boolean offline;
    public final OrderKey orderKey;
    public final ProviderKey providerKey;
    public final CodeName codeName;
    public final Described described;
    public final TransactionStatus state;
    public final Money2 money;
    public final Long tipAmount;
    public final Account account;
    public final ReceiptPrintSettings printSettings;
    public final Receipt receipt;
    public final PersistableBundle extras;
    public final LocalizedName localizedName;

    // the same values under the names other readers use
    public final String id;
    public final String requestId;
    public final long time;
    public final CaseInsensitiveName status;
    public final Money2 total;
    public final Described type;
    public final String partialPan;
    public final CharSymbol cvm;
    public final ChannelType origin;
    public final ProductKey product;
    public final Long storeId;
    public final Card card;

    // reported by some services only; null when not reported
    public String externalId;
    public String description;
    public String note;
    public Object details;
    public String category;
    public Object source;
    public Long completedTime;
    public RefundResponse refund;

    /** Name and scheme of the card used, as the card's provider reports them. */
    public static final class Card {
        public final String name;
        public final String scheme;

        public Card(String name, String scheme) {
            this.name = name;
            this.scheme = scheme;
        }
    }

    public RefundResponse(String transactionId, ChannelType channel, TypedName typedName, String merchantId,
            String terminalId, String authorizationCode, String reference, CharSymbol symbol, String cardMask,
            long amount, String currency, Store store, CaseInsensitiveName caseInsensitiveName,
            String batchNumber, String sequenceNumber, long timestamp, ProductKey productKey, Boolean offline,
            OrderKey orderKey, ProviderKey providerKey, CodeName codeName, Described described,
            TransactionStatus state, Money2 money, Long tipAmount, Account account,
            ReceiptPrintSettings printSettings, Receipt receipt, PersistableBundle extras,
            LocalizedName localizedName) {
        this.transactionId = transactionId;
        this.channel = channel;
        this.typedName = typedName;
        this.merchantId = merchantId;
        this.terminalId = terminalId;
        this.authorizationCode = authorizationCode;
        this.reference = reference;
        this.symbol = symbol;
        this.cardMask = cardMask;
        this.amount = amount;
        this.currency = currency;
        this.store = store;
        this.caseInsensitiveName = caseInsensitiveName;
        this.batchNumber = batchNumber;
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.productKey = productKey;
        this.offline = offline;
        this.orderKey = orderKey;
        this.providerKey = providerKey;
        this.codeName = codeName;
        this.described = described;
        this.state = state;
        this.money = money;
        this.tipAmount = tipAmount;
        this.account = account;
        this.printSettings = printSettings;
        this.receipt = receipt;
        this.extras = extras;
        this.localizedName = localizedName;

        this.id = transactionId;
        this.requestId = transactionId;
        this.time = timestamp;
        this.status = caseInsensitiveName;
        this.total = money;
        this.type = described;
        this.partialPan = cardMask;
        this.cvm = symbol;
        this.origin = channel;
        this.product = productKey;
        this.storeId = store != null ? Long.valueOf(store.id) : null;
        this.card = providerKey != null
                ? new Card(providerKey.name, providerKey.provider != null ? providerKey.provider.name : null)
                : new Card(null, null);
    }
}
