/*
 * Dispatcher for payment transaction actions, with a fixed set of nine action classes.
 * resolveClass maps a protocol version to an action class and getClassFor maps an action object to
 * its class. findConfig and findContext then build the request definition and the validator for
 * that class. Before a request goes out, restoreLocale copies locale, card and logo options from a
 * PersistableBundle and validateOptions logs options the terminal cannot handle. After a reply,
 * processResultFor and buildResponse turn it into an ActionResult. buildResponse maps remote
 * errors and response states to result codes, and for codes in the lazily loaded cachedRules set
 * it rewrites a refund response as cancelled.
 */
package app.options;

import android.os.PersistableBundle;

import app.PersistableState;
import app.ProtocolVersion;
import app.ServiceDescriptor;

import app.barcode.FieldMap;
import app.barcode.LocaleKey;

import app.bundle.RemoteRequestHandler;

import app.connection.ClientConnector;
import app.connection.Config;

import app.data.Version;

import app.dispatch.AbstractDispatcher;
import app.dispatch.BoolPair;
import app.dispatch.ByteList;
import app.dispatch.Capabilities;
import app.dispatch.DefaultKeys;
import app.dispatch.ErrorUtils;
import app.dispatch.LogConfig;
import app.dispatch.FilterExpression;
import app.dispatch.FollowUpMode;
import app.dispatch.JobCategory;
import app.dispatch.JobRequest;
import app.dispatch.JobRequest2;
import app.dispatch.LocalizedName;
import app.dispatch.RequestDefinition;
import app.dispatch.RequestKey;
import app.dispatch.RequestOptions;
import app.dispatch.ActionResult;
import app.dispatch.RequestValidator;
import app.dispatch.TextTransformer;
import app.dispatch.SwitchTask;
import app.dispatch.TaskGroup;
import app.dispatch.TypeFilter;

import app.helper.DbUtility;

import app.keys.ExtraLimits;
import app.keys.MediaKeys;

import logging.LogRecord2;
import logger.Logger2;

import app.log2.DelegatingLogger;

import app.payment.ChannelType;
import app.payment.ErrorHandler;
import app.payment.Location;
import app.payment.TransactionType;

import app.receipt.layout.CharSymbol;
import app.receipt.layout.CodeName;
import app.receipt.layout.Described;
import app.receipt.layout.Money2;
import app.receipt.layout.ReceiptLayout;
import app.receipt.layout.ReceiptPrintSettings;
import app.receipt.layout.TransactionStatus;
import app.receipt.layout.TransactionStatus;

import app.report.CommonHelper;

import messages.Request;

import app.startup2.AppStartup;

import text.TextUtils2;

import app.tls.AbstractConverter;

import app.transaction.BatchAction;
import app.dispatch2.DispatchAction;
import app.dispatch.DispatchTask6;
import app.payment.SuccessHandler;
import app.transaction.PurchaseAction;
import app.transaction.TransactionDetailAction;
import app.transaction.TransactionListAction;
import app.transaction.TransactionQueryAction;

import app.ui.helpers.AppUtils;

import billing.Account;
import billing.CaseInsensitiveName;
import billing.OrderKey;
import billing.ProductKey;
import billing.ProviderKey;
import billing.Receipt;
import billing.RefundResponse;
import billing.Store;
import billing.TypedName;
import billing.WhenMappings;

import payment.driver.CancelResultCallback;
import payment.driver.PaymentCallback;
import payment.driver.RecoveryCallback;
import payment.driver.SoftpayRefundCallback;

import rules.Template;

import support.collections.Collections2;
import base.LazyMode;
import base.LazyValue;
import util.pair.Pair;
import support.types.ObjectUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The nine action classes must stay in step across resolveClass, getClassFor, findConfig and
 * findContext; a class added to one but not the others gets null from the rest.
 */
public final class TransactionHandler extends AbstractDispatcher {
    /**
     * Set to 10 in the constructor and only read by getKind.
     */
    public final int retryLimit;
    /**
     * Holds a LazyValue over ReceiptLayout.bankCodes; buildResponse casts getValue() to a Set and
     * checks whether a resolved result code is in it.
     */
    public final Object cachedRules;

    public TransactionHandler(TaskGroup group) {
        super(group);
        this.retryLimit = 10;
        // The value is created lazily, so the set is first read when buildResponse reaches a
        // mapped code.
        this.cachedRules = AppUtils.createLazyByMode(LazyMode.NONE, ReceiptLayout.bankCodes);
    }

    @Override
    public final RequestOptions restoreLocale(RequestOptions options, PersistableBundle raw) {
        // Unchecked cast: options must be an app.options.RequestOptions, as newResponse creates,
        // or this throws ClassCastException.
        app.options.RequestOptions requestOptions = (app.options.RequestOptions) options;
        // A missing tag keeps the existing locale2; a tag such as "de-DE" becomes
        // Locale.forLanguageTag's German/Germany locale.
        String tagLocale = (String) AbstractConverter.getValueFor(raw, MediaKeys.LANGUAGE_TAG);
        if (tagLocale != null) {
            requestOptions.locale2 = Locale.forLanguageTag(tagLocale);
        }
        // Applied only when the bundle holds the value, so a missing entry leaves the current flag
        // untouched.
        Boolean isCardVising = (Boolean) AbstractConverter.getValueFor(raw, MediaKeys.CARD_VISIBLE);
        if (isCardVising != null) {
            requestOptions.checkLocked(1, isCardVising, requestOptions.flag, new SwitchTask(requestOptions, isCardVising, 9));
        }
        // Unlike the two values above, this one has no null check, so whatever charInstance yields
        // for a missing entry is still passed to checkLocked.
        String vislogoStr = (String) AbstractConverter.getValueFor(raw, MediaKeys.LOGO_SYMBOL);
        CharSymbol data = DbUtility.charInstance(vislogoStr);
        requestOptions.checkLocked(0, data, requestOptions.converter, new SwitchTask(requestOptions, data, 10));
        // The subclass fields are set first, then the base class restores its own part of the same
        // bundle; the options instance passed in is returned, not a copy.
        super.restoreLocale(options, raw);
        return options;
    }

    @Override
    public final RequestOptions newResponse(ServiceDescriptor context) {
        // Always an app.options.RequestOptions, which restoreLocale expects and validateOptions checks for.
        return new app.options.RequestOptions(context);
    }

    /**
     * Checks the version against nine ExtraLimits constants in turn; any other version yields
     * null, which callers must handle.
     */
    @Override
    public final Class resolveClass(ProtocolVersion version) {
        if (ObjectUtils.areEqual(version, ExtraLimits.PURCHASE)) {
            return PurchaseAction.class;
        }
        if (ObjectUtils.areEqual(version, ExtraLimits.PAYMENT)) {
            return PaymentCallback.class;
        }
        if (ObjectUtils.areEqual(version, ExtraLimits.RECOVERY)) {
            return RecoveryCallback.class;
        }
        if (ObjectUtils.areEqual(version, ExtraLimits.REFUND)) {
            return SoftpayRefundCallback.class;
        }
        if (ObjectUtils.areEqual(version, ExtraLimits.TRANSACTION_LIST)) {
            return TransactionListAction.class;
        }
        if (ObjectUtils.areEqual(version, ExtraLimits.TRANSACTION_DETAIL)) {
            return TransactionDetailAction.class;
        }
        if (ObjectUtils.areEqual(version, ExtraLimits.TRANSACTION_QUERY)) {
            return TransactionQueryAction.class;
        }
        if (ObjectUtils.areEqual(version, ExtraLimits.CANCELLATION)) {
            return CancelResultCallback.class;
        }
        if (ObjectUtils.areEqual(version, ExtraLimits.BATCH)) {
            return BatchAction.class;
        }
        return null;
    }

    /**
     * Counts options the terminal cannot use and logs them at level 5; nothing is removed or
     * rejected here, and the base validation always runs afterwards.
     */
    @Override
    public final void validateOptions(RequestOptions options, Capabilities capabilities) {
        // Keys looked up in both text maps below; a key counts as set if either map holds it.
        Integer extraTextKey = 110;
        Integer cardTextKey = 100;
        Integer cardExtraKey = 200;
        Integer fullTextKey = 120;
        app.options.RequestOptions transactionOptions;
        // Options of any other type skip the counting and go straight to the base validation.
        if (options instanceof app.options.RequestOptions) {
            transactionOptions = (app.options.RequestOptions) options;
        } else {
            transactionOptions = null;
        }
        if (transactionOptions != null) {
            Version version = capabilities.session.version;
            // Both lazy values are forced here, so reading them is the cost of validation even
            // when the version is new enough.
            Map texts = (Map) ((LazyValue) transactionOptions.lazyFieldValues).getValue();
            Map extraTexts = (Map) ((LazyValue) transactionOptions.lazyPendingValues).getValue();
            // Counts text options the terminal version cannot handle
            int unsupported;
            // Below TEXT_VALIDATION_VERSION the count comes from fixed version thresholds; at or
            // above it, from the keys the terminal reports.
            if (version.compareVersion(DefaultKeys.TEXT_VALIDATION_VERSION) < 0) {
                // Key 120 adds one point whether it sits in texts, extraTexts or both.
                if (!texts.containsKey(fullTextKey) && !extraTexts.containsKey(fullTextKey)) {
                    unsupported = 0;
                } else {
                    unsupported = 1;
                }
                if (version.compareVersion(DefaultKeys.EXTRA_TEXT_VERSION) < 0) {
                    // The card checks run only when the version is below both EXTRA_TEXT_VERSION
                    // and CARD_TEXT_VERSION. Example: key 120 set, key 200 set in extraTexts, card
                    // text holding "@{card" and key 110 absent gives 1 + 1 + 1 + 0 = 3.
                    if (version.compareVersion(DefaultKeys.CARD_TEXT_VERSION) < 0) {
                        int withCardExtra = unsupported
                                + (!texts.containsKey(cardExtraKey) && !extraTexts.containsKey(cardExtraKey) ? 0 : 1);
                        String cardText = (String) texts.get(cardTextKey);
                        int cardTemplate;
                        // texts is checked first and extraTexts only when texts has no "@{card"
                        // template, so the card template counts once even if both maps hold it.
                        if (cardText == null || !TextUtils2.contains(cardText, "@{card", false)) {
                            String extraCardText = (String) extraTexts.get(cardTextKey);
                            if (extraCardText == null || !TextUtils2.contains(extraCardText, "@{card", false)) {
                                cardTemplate = 0;
                            } else {
                                cardTemplate = 1;
                            }
                        } else {
                            cardTemplate = 1;
                        }
                        unsupported = withCardExtra + cardTemplate;
                    }
                    int extraText;
                    // Key 110 is checked for every version below EXTRA_TEXT_VERSION, whether or
                    // not the card checks ran.
                    if (texts.containsKey(extraTextKey) || extraTexts.containsKey(extraTextKey)) {
                        extraText = 1;
                    } else {
                        extraText = 0;
                    }
                    unsupported += extraText;
                }
            } else {
                // At most one point here, however many keys the terminal lacks, because
                // containsAll only says whether all keys are covered.
                Set supportedKeys = capabilities.supportedKeys;
                if (!supportedKeys.containsAll(texts.keySet()) || !supportedKeys.containsAll(extraTexts.keySet())) {
                    unsupported = 1;
                } else {
                    unsupported = 0;
                }
            }
            Locale locale;
            String language;
            int unsupportedLocale;
            // Only for versions at or above LOCALE_VERSION, and only when a locale with a language
            // is set. A language missing from the terminal's supported list adds one point.
            if (version.compareVersion(DefaultKeys.LOCALE_VERSION) >= 0 && (locale = transactionOptions.getLocale()) != null
                    && (language = locale.getLanguage()) != null
                    && !AppUtils.supportedLanguages(capabilities).contains(language)) {
                unsupportedLocale = 1;
            } else {
                unsupportedLocale = 0;
            }
            // Example: an old version with only key 110 set and a supported locale gives 1 + 0 =
            // 1, which is logged.
            int total = unsupported + unsupportedLocale;
            boolean hasUnsupported = total > 0;
            DelegatingLogger logger = this.logger;
            // Logging needs both a logger and level 5 enabled; without them the count is computed
            // and dropped.
            if (logger != null) {
                Logger2 config = logger.delegate;
                if (hasUnsupported && config.isEnabled(5)) {
                    LogRecord2 record = config.format("%d unsupported transaction request option(s): %s -> %s", total,
                            version, transactionOptions);
                    if (record != null) {
                        logger.log(config.tag(), 5, record);
                    } else if (record != null) {
                        logger.enqueue(5, record, config.tag());
                    }
                }
            }
        }
        // Runs for every options type and every count, so base checks are never skipped.
        super.validateOptions(options, capabilities);
    }

    @Override
    public final int getKind() {
        // Always 10, since retryLimit is only assigned in the constructor.
        return this.retryLimit;
    }

    @Override
    public final RequestDefinition findConfig(Class type, boolean strict) {
        // Shared defaults: longTimeout for payment and batch, shortTimeout for recovery, list and
        // query, and limit 5 for the request rules that take one.
        Long longTimeout = 240000L;
        Long shortTimeout = 35000L;
        Integer limit = 5;
        CommonHelper helper = CommonHelper.getInstance();
        boolean isPurchase = ObjectUtils.areEqual(type, PurchaseAction.class);
        TransactionType purchase = TransactionType.PURCHASE;
        // Purchase is the only definition with a result pair, linking PURCHASE_RESULT to a result
        // rule; processResultFor handles that protocol only for PurchaseAction. It also gets its
        // own timeouts, 300000L and 30000L, and no job category.
        if (isPurchase) {
            ProtocolVersion protocol = ExtraLimits.PURCHASE;
            FilterExpression filter = CommonHelper.filter(new TypeFilter(purchase));
            LogConfig requestRule = CommonHelper.requestRule(false, null, null, null, 62);
            LogConfig referenceRule = CommonHelper.referenceRule(62);
            LogConfig amountRule = CommonHelper.amountRule(56);
            LogConfig cardTextRule = CommonHelper.cardTextRule(DefaultKeys.CARD_TEXT_VERSION);
            LogConfig extraTextRule = CommonHelper.extraTextRule(DefaultKeys.EXTRA_TEXT_VERSION);
            LogConfig fullTextRule = CommonHelper.fullTextRule(DefaultKeys.TEXT_VALIDATION_VERSION);
            Pair[] results = {new Pair(ExtraLimits.PURCHASE_RESULT, CommonHelper.resultRule(63))};
            return new RequestDefinition(type, strict, protocol, false, null, requestRule, referenceRule, amountRule,
                    cardTextRule, extraTextRule, fullTextRule, null, Long.valueOf(300000L), 30000L, results, filter, null,
                    null, 921648);
        }
        if (ObjectUtils.areEqual(type, PaymentCallback.class)) {
            ProtocolVersion protocol = ExtraLimits.PAYMENT;
            // Accepts both plain purchases and late-amount purchases, joined with combine(3, ...),
            // and files jobs under JobCategory.PURCHASE.
            FilterExpression filter = CommonHelper.combine(3, CommonHelper.filter(new TypeFilter(purchase)),
                    CommonHelper.filter(new TypeFilter(TransactionType.PURCHASE_LATE_AMOUNT)));
            LogConfig requestRule = CommonHelper.requestRule(true, null, null, null, 62);
            LogConfig referenceRule = CommonHelper.referenceRule(62);
            LogConfig amountRule = CommonHelper.amountRule(56);
            LogConfig cardTextRule = CommonHelper.cardTextRule(DefaultKeys.CARD_TEXT_VERSION);
            LogConfig extraTextRule = CommonHelper.extraTextRule(DefaultKeys.EXTRA_TEXT_VERSION);
            LogConfig fullTextRule = CommonHelper.fullTextRule(DefaultKeys.TEXT_VALIDATION_VERSION);
            return new RequestDefinition(type, strict, protocol, false, null, requestRule, referenceRule, amountRule,
                    cardTextRule, extraTextRule, fullTextRule, null, longTimeout, 20000L, null, filter,
                    JobCategory.PURCHASE, null, 823344);
        }
        // Refund has request, reference and amount rules but none of the three text rules that
        // purchase and payment carry.
        boolean isRefund = ObjectUtils.areEqual(type, SoftpayRefundCallback.class);
        TransactionType refund = TransactionType.REFUND;
        if (isRefund) {
            ProtocolVersion protocol = ExtraLimits.REFUND;
            // Accepts plain and late-amount refunds, joined the same way as the payment filter.
            FilterExpression filter = CommonHelper.combine(3, CommonHelper.filter(new TypeFilter(refund)),
                    CommonHelper.filter(new TypeFilter(TransactionType.REFUND_LATE_AMOUNT)));
            LogConfig requestRule = CommonHelper.requestRule(true, null, null, null, 62);
            LogConfig referenceRule = CommonHelper.referenceRule(62);
            LogConfig amountRule = CommonHelper.amountRule(56);
            return new RequestDefinition(type, strict, protocol, false, null, requestRule, referenceRule, amountRule, null,
                    null, null, null, Long.valueOf(180000L), 20000L, null, filter, JobCategory.REFUND, null, 826928);
        }
        boolean isRecovery = ObjectUtils.areEqual(type, RecoveryCallback.class);
        TransactionType getTransactions = TransactionType.GET_TRANSACTIONS;
        TransactionType getTransactionsRemote = TransactionType.GET_TRANSACTIONS_REMOTE;
        // Recovery passes true as the fourth argument, like the list, detail and query
        // definitions, and uses flags(2, true) with limit 5.
        if (isRecovery) {
            ProtocolVersion protocol = ExtraLimits.RECOVERY;
            FilterExpression filter = helper.ofTypes(getTransactions, getTransactionsRemote);
            LogConfig requestRule = CommonHelper.requestRule(false, limit, null, null, 60);
            BoolPair flags = CommonHelper.flags(2, true);
            return new RequestDefinition(type, strict, protocol, true, null, requestRule, null, null, null, null, null,
                    flags, shortTimeout, 0L, null, filter, null, null, 970672);
        }
        // Same settings as recovery, except that replies follow FollowUpMode.LIST.
        if (ObjectUtils.areEqual(type, TransactionListAction.class)) {
            ProtocolVersion protocol = ExtraLimits.TRANSACTION_LIST;
            FilterExpression filter = helper.ofTypes(getTransactions, getTransactionsRemote);
            LogConfig requestRule = CommonHelper.requestRule(false, limit, null, null, 60);
            BoolPair flags = CommonHelper.flags(2, true);
            return new RequestDefinition(type, strict, protocol, true, null, requestRule, null, null, null, null, null,
                    flags, shortTimeout, 0L, null, filter, null, FollowUpMode.LIST, 446384);
        }
        // Builds its filter from two single-type filters instead of helper.ofTypes. It is the only
        // definition here using a JobCategory and a FollowUpMode together, and it has the 60000L
        // timeout.
        if (ObjectUtils.areEqual(type, TransactionDetailAction.class)) {
            ProtocolVersion protocol = ExtraLimits.TRANSACTION_DETAIL;
            FilterExpression filter = CommonHelper.combine(3, CommonHelper.filter(new TypeFilter(getTransactions)),
                    CommonHelper.filter(new TypeFilter(getTransactionsRemote)));
            LogConfig requestRule = CommonHelper.requestRule(true, null, null, null, 62);
            LogConfig referenceRule = CommonHelper.referenceRule(60);
            LogConfig amountRule = CommonHelper.amountRule(62);
            BoolPair flags = new BoolPair(true, true);
            return new RequestDefinition(type, strict, protocol, true, null, requestRule, referenceRule, amountRule, null,
                    null, null, flags, Long.valueOf(60000L), 0L, null, filter, JobCategory.TRANSACTION_DETAIL,
                    FollowUpMode.DETAIL, 314928);
        }
        if (ObjectUtils.areEqual(type, TransactionQueryAction.class)) {
            ProtocolVersion protocol = ExtraLimits.TRANSACTION_QUERY;
            FilterExpression filter = helper.ofTypes(getTransactions, getTransactionsRemote);
            BoolPair flags = new BoolPair(true, true);
            // Query is the only definition with no request rule at all.
            return new RequestDefinition(type, strict, protocol, true, null, null, null, null, null, null, null, flags,
                    shortTimeout, 0L, null, filter, null, null, 970736);
        }
        if (ObjectUtils.areEqual(type, CancelResultCallback.class)) {
            ProtocolVersion protocol = ExtraLimits.CANCELLATION;
            FilterExpression filter = CommonHelper.filter(new TypeFilter(TransactionType.CANCELLATION));
            LogConfig requestRule = CommonHelper.requestRule(false, limit, null, null, 60);
            // Cancellation passes a null main timeout and no flags; only its 0L second timeout is
            // given.
            return new RequestDefinition(type, strict, protocol, false, null, requestRule, null, null, null, null, null,
                    null, null, 0L, null, filter, null, FollowUpMode.CANCELLATION, 450480);
        }
        if (ObjectUtils.areEqual(type, BatchAction.class)) {
            ProtocolVersion protocol = ExtraLimits.BATCH;
            // Batch joins remote get-transactions with the purchase and refund types, using
            // combine(2, ...) where the payment and refund filters use 3.
            FilterExpression paymentTypes = helper.ofTypes(purchase, refund);
            FilterExpression filter = CommonHelper.combine(2, CommonHelper.filter(new TypeFilter(getTransactionsRemote)),
                    CommonHelper.wrap(paymentTypes));
            LogConfig requestRule = CommonHelper.requestRule(true, limit, null, null, 60);
            BoolPair flags = CommonHelper.flags(2, true);
            return new RequestDefinition(type, strict, protocol, false, null, requestRule, null, null, null, null, null,
                    flags, longTimeout, 20000L, null, filter, null, null, 954288);
        }
        // Any class not listed above gets null, the same as resolveClass for an unknown version.
        return null;
    }

    @Override
    public final Boolean processResultFor(JobRequest request, PersistableState out, Object requestBody,
            TextTransformer listener) {
        // Unchecked cast: out must be a messages.Request, or this throws before any action is
        // checked.
        ProtocolVersion protocolVersion = ((Request) out).protocol;
        boolean z;
        // Only a PurchaseAction job receiving PURCHASE_RESULT is handled here; a requestBody that
        // is not an OrderKey is passed as null.
        if (request.channel.action instanceof PurchaseAction) {
            if (ObjectUtils.areEqual(protocolVersion, ExtraLimits.PURCHASE_RESULT)) {
                z = processResult(request, protocolVersion, requestBody instanceof OrderKey ? (OrderKey) requestBody : null,
                        200, new RemoteRequestHandler(this, request, out, listener, 2));
            } else {
                z = false;
            }
        } else {
            z = false;
        }
        // The base class is asked only when processResult did not report the result as handled.
        if (z) {
            return Boolean.TRUE;
        }
        return super.processResultFor(request, out, requestBody, listener);
    }

    @Override
    public final RequestValidator findContext(ErrorHandler handler) {
        // A non-null handler that is not a DispatchAction throws ClassCastException; a null
        // handler returns null.
        DispatchAction key = (DispatchAction) handler;
        if (key != null) {
            Class classFor = getClassFor(key);
            // With no class or no definition for the action, the result is null.
            RequestDefinition service = classFor != null ? getService(classFor, false) : null;
            if (service != null) {
                // The third argument is what the validator works from: the amount for payment and
                // refund, a transaction id for recovery and cancellation.
                if (key instanceof PaymentCallback) {
                    Money2 amount = ((PaymentCallback) key).amount;
                    return new RequestValidator(key, service, amount, null, null);
                }
                if (key instanceof SoftpayRefundCallback) {
                    Money2 amount = ((SoftpayRefundCallback) key).amount;
                    return new RequestValidator(key, service, amount, 224);
                }
                if (key instanceof RecoveryCallback) {
                    return new RequestValidator(key, service, ((RecoveryCallback) key).transactionId, 248);
                }
                if (key instanceof CancelResultCallback) {
                    Object obj = ((CancelResultCallback) key).transactionId;
                    // A cancellation without its own transaction id uses the latest recent job's
                    // id from loadCachedVersion. When there is none, it uses an ActionResult with
                    // code 1800 and "!latest".
                    if (obj == null && (obj = loadCachedVersion()) == null) {
                        Integer fallbackCode = 1002;
                        obj = new ActionResult(null, null, 1800, fallbackCode, 0, null, "!latest", null, 3535);
                    }
                    return new RequestValidator(key, service, obj, 248);
                }
                // Purchase, list, detail, query and batch all fall through to this form with no
                // extra value.
                return new RequestValidator(key, service, null, 252);
            }
        }
        return null;
    }

    /**
     * Starts a transaction: the action is sent to the payment service once a connection is ready,
     * and onResult hears how it ended.
     */
    public final Object request(DispatchAction action, SuccessHandler onResult) {
        // The task is built with mode 0, this dispatcher, the action and the callback, and c()
        // starts it; its return value is passed on unchanged.
        return new DispatchTask6(0, this, action, onResult).c();
    }

    @Override
    public final Config getFactory() {
        // A new Config is built on every call, so it picks up whatever client and logger are set
        // at that moment.
        return new Config(this, new PaymentMarshaller(this.client, this.logger));
    }

    /**
     * The first matching check wins, so an object matching two of these types gets the earlier
     * class.
     */
    @Override
    public final Class getClassFor(ErrorHandler key) {
        if (key instanceof PurchaseAction) {
            return PurchaseAction.class;
        }
        if (key instanceof PaymentCallback) {
            return PaymentCallback.class;
        }
        if (key instanceof SoftpayRefundCallback) {
            return SoftpayRefundCallback.class;
        }
        if (key instanceof RecoveryCallback) {
            return RecoveryCallback.class;
        }
        if (key instanceof TransactionListAction) {
            return TransactionListAction.class;
        }
        if (key instanceof TransactionDetailAction) {
            return TransactionDetailAction.class;
        }
        if (key instanceof TransactionQueryAction) {
            return TransactionQueryAction.class;
        }
        if (key instanceof CancelResultCallback) {
            return CancelResultCallback.class;
        }
        if (key instanceof BatchAction) {
            return BatchAction.class;
        }
        return null;
    }

    @Override
    public final String describeKey(JobRequest value) {
        ErrorHandler obj = value.channel.action;
        // Purchase, payment and refund are keyed by the job's request id instead of a field on the
        // action.
        if (obj instanceof PurchaseAction ? true : obj instanceof PaymentCallback ? true : obj instanceof SoftpayRefundCallback) {
            return value.requestId;
        }
        // Recovery and cancellation are keyed by their own transaction id, which may be null for a
        // cancellation.
        if (obj instanceof RecoveryCallback) {
            return ((RecoveryCallback) obj).transactionId;
        }
        // List, detail, query and batch jobs all return null, explicitly or by falling through.
        if (obj instanceof TransactionListAction) {
            return null;
        }
        if (obj instanceof CancelResultCallback) {
            return ((CancelResultCallback) obj).transactionId;
        }
        return null;
    }

    /**
     * Returns the transaction id of the first job in the LATEST category, but only while it is
     * recent. It must be within 10000 ms of the job's creation time plus the cancellation interval.
     * With creation time 1000000 and interval 500, it is returned until the clock reaches 1010500. With no
     * job or no current capabilities the result is null.
     */
    public final String loadCachedVersion() {
        JobCategory category = JobCategory.LATEST;
        // Only the first job in the LATEST category is checked; older jobs are never tried even if
        // this one has expired.
        JobRequest2 job = (JobRequest2) Collections2.firstOrNull(TaskGroup.filterByCategory(TransactionJobs.all(), category));
        if (job != null) {
            this.client.connector();
            Object lock = ClientConnector.lock;
            Capabilities cache = ByteList.current();
            if (cache != null) {
                // Example: creation time 2000000 with interval 1000 gives 2011000; the comparison
                // is strict, so at exactly 2011000 the result is null.
                long expiresAt = cache.cancellationInterval + job.createdTime + 10000L;
                if (expiresAt > System.currentTimeMillis()) {
                    return job.message;
                }
            }
        }
        return null;
    }

    @Override
    public final ActionResult buildResponse(Object value, JobRequest fromField, Object requestBody, Integer id) {
        JobRequest jobRequest = fromField;
        boolean isJobRequest = fromField instanceof JobRequest;
        RefundResponse refundResponse = null;
        if (!isJobRequest) {
            jobRequest = null;
        }
        // The job's descriptor is used for conversion only when a job was passed in.
        ActionResult result = CommonHelper.toResult(value, jobRequest != null ? jobRequest.descriptor : null, null);
        int priority = result.getPriority();
        // Results already in the 1000 to 1999 range are returned unchanged, so 1400 comes straight
        // back while 2000 goes on to the mapping.
        if (1000 <= priority && priority < 2000) {
            return result;
        }
        // The parameter is declared as JobRequest, so this is false only when fromField is null;
        // then the base class builds the response.
        if (isJobRequest) {
            // Mapping is driven by the original cause only when it is a ActionResult. Otherwise
            // just the request body and job state decide.
            ActionResult requestRecord = AppStartup.findOriginalCause(result);
            if (!(requestRecord instanceof ActionResult)) {
                requestRecord = null;
            }
            LocalizedName localizedName;
            if (requestRecord != null) {
                localizedName = requestRecord.parentInfo;
            } else {
                localizedName = null;
            }
            Integer nameHash;
            if (localizedName != null) {
                // The hash of the name code is compared with fixed values below; a missing name
                // never matches them.
                nameHash = localizedName.code.hashCode();
            } else {
                nameHash = null;
            }
            TransactionStatus cancelled = TransactionStatus.CANCELLED;
            TransactionStatus processing = TransactionStatus.PROCESSING;
            TransactionStatus declined = TransactionStatus.DECLINED;
            // Maps the remote error and the response state to a result code
            Integer code;
            // Each break out of this block leaves code already set, skipping the checks that
            // follow.
            resolve: {
                // Priority 12000 with sub-code 5020 or 5025 gives 1400.
                if (requestRecord != null && requestRecord.getPriority() == 12000) {
                    Integer substCode = requestRecord.getSubCode();
                    if (substCode != null && substCode.intValue() == 5020) {
                        code = 1400;
                        break resolve;
                    }
                    Integer nextSubstCode = requestRecord.getSubCode();
                    if (nextSubstCode != null && nextSubstCode.intValue() == 5025) {
                        code = 1400;
                        break resolve;
                    }
                }
                // Priority 12000 whose name hash is -646680151 also gives 1400 (the final else).
                // Otherwise 12500 with sub-code 2121 gives 1400, 12010 gives 1800, 12020 gives
                // 1810 and 12030 gives 1300.
                if (requestRecord == null || requestRecord.getPriority() != 12000 || nameHash == null
                        || nameHash.intValue() != -646680151) {
                    Integer substCode;
                    if (requestRecord != null && requestRecord.getPriority() == 12500
                            && (substCode = requestRecord.getSubCode()) != null && substCode.intValue() == 2121) {
                        code = 1400;
                    } else if (requestRecord != null && requestRecord.getPriority() == 12010) {
                        code = 1800;
                    } else if (requestRecord != null && requestRecord.getPriority() == 12020) {
                        code = 1810;
                    } else if (requestRecord == null || requestRecord.getPriority() != 12030) {
                        // State-based mapping applies only to a RefundResponse body on a job whose
                        // state is not yet completed.
                        if (requestBody instanceof RefundResponse && !fromField.state.completed) {
                            TransactionStatus receiptState = ((RefundResponse) requestBody).state;
                            int mapped;
                            // A declined state gives 1010 when the name hash is -1151858325 or the
                            // sub-code is -4864, and 1000 otherwise.
                            if (receiptState == declined) {
                                if (nameHash == null || nameHash.intValue() != -1151858325) {
                                    if (requestRecord != null) {
                                        Integer declineCode = requestRecord.getSubCode();
                                        if (declineCode != null && declineCode.intValue() == -4864) {
                                            mapped = 1010;
                                        } else {
                                            mapped = 1000;
                                        }
                                    } else {
                                        mapped = 1000;
                                    }
                                } else {
                                    mapped = 1010;
                                }
                            } else if (receiptState == processing) {
                                mapped = 1300;
                            } else {
                                // For other states the sub-code decides. 5510 gives 1410, 5520
                                // gives 1510, 5540 gives 1600, 5030 gives 1500, and 5031 or 5032
                                // give 1550. Otherwise a cancelled state or priority 900 gives
                                // 1100, and anything else 1200.
                                Integer stateCode;
                                if (requestRecord != null) {
                                    stateCode = requestRecord.getSubCode();
                                } else {
                                    stateCode = null;
                                }
                                mapped = stateCode == null || stateCode.intValue() != 5510
                                        ? stateCode == null || stateCode.intValue() != 5520
                                        ? stateCode == null || stateCode.intValue() != 5540
                                        ? stateCode == null || stateCode.intValue() != 5030
                                        ? (stateCode == null || stateCode.intValue() != 5031)
                                        && (stateCode == null || stateCode.intValue() != 5032)
                                        ? receiptState != cancelled
                                        && (requestRecord == null || requestRecord.getPriority() != 900) ? 1200 : 1100
                                        : 1550 : 1500
                                        : 1600 : 1510 : 1410;
                            }
                            code = mapped;
                        } else if (requestBody == null && !fromField.state.completed && requestRecord != null
                                && requestRecord.getPriority() == 900) {
                            code = 1100;
                        } else if (requestBody != null || fromField.state.completed || fromField.currentRequest == null) {
                            code = null;
                        } else {
                            code = 1300;
                        }
                    } else {
                        code = 1300;
                    }
                } else {
                    code = 1400;
                }
            }
            if (code != null) {
                // The new result is built from the code and, when present, the original cause's
                // type reference, with Location.REMOTE.
                RequestKey targetService = ErrorUtils.fromCode(code);
                RequestKey resolveTypeRef = requestRecord != null ? AppUtils.resolveTypeRef(requestRecord, null) : null;
                ServiceDescriptor adapter = fromField.descriptor;
                String message;
                // Message and cause come from the original cause when it has them, else from the
                // converted result.
                if (requestRecord == null || (message = requestRecord.message) == null) {
                    message = result.message;
                }
                Throwable cause;
                if (requestRecord == null || (cause = requestRecord.takeError()) == null) {
                    cause = result.takeError();
                }
                Location location = Location.REMOTE;
                ActionResult response = new ActionResult(null, adapter, targetService, resolveTypeRef, 0, location, null,
                        message, cause, null, 6477);
                if (requestBody instanceof RefundResponse) {
                    refundResponse = (RefundResponse) requestBody;
                }
                // For codes in the cachedRules set, a refund response not already cancelled is
                // rebuilt with the CANCELLED state. Every other field is copied as it is.
                if (((Set) ((LazyValue) this.cachedRules).getValue()).contains(code) && refundResponse != null
                        && !cancelled.equals(refundResponse.state)) {
                    String transactionId = refundResponse.transactionId;
                    ChannelType channel = refundResponse.channel;
                    TypedName typedName = refundResponse.typedName;
                    String merchantId = refundResponse.merchantId;
                    String terminalId = refundResponse.terminalId;
                    String authorizationCode = refundResponse.authorizationCode;
                    String reference = refundResponse.reference;
                    CharSymbol charSymbol = refundResponse.symbol;
                    String cardMask = refundResponse.cardMask;
                    long amount = refundResponse.amount;
                    String currency = refundResponse.currency;
                    Store store = refundResponse.store;
                    CaseInsensitiveName caseInsensitiveName = refundResponse.caseInsensitiveName;
                    String batchNumber = refundResponse.batchNumber;
                    String sequenceNumber = refundResponse.sequenceNumber;
                    long timestamp = refundResponse.timestamp;
                    ProductKey productKey = refundResponse.productKey;
                    Boolean offline = refundResponse.offline;
                    OrderKey orderKey = refundResponse.orderKey;
                    ProviderKey providerKey = refundResponse.providerKey;
                    CodeName codeName = refundResponse.codeName;
                    Described described = refundResponse.described;
                    Money2 money2 = refundResponse.money;
                    Long tipAmount = refundResponse.tipAmount;
                    Account account = refundResponse.account;
                    ReceiptPrintSettings receiptPrintSettings = refundResponse.printSettings;
                    Receipt receipt = refundResponse.receipt;
                    // The receipt's field status is mapped only to decide whether its fields need
                    // rewriting. Case 5 stays PROCESSING and any unmapped ordinal counts as
                    // FAILED.
                    if (receipt != null) {
                        FieldMap fieldMap = receipt.fields;
                        app.barcode.TransactionStatus entryStatus = fieldMap.source;
                        TransactionStatus mappedStatus = processing;
                        switch (WhenMappings.$EnumSwitchMapping$0[entryStatus.ordinal()]) {
                            case 1:
                                mappedStatus = TransactionStatus.COMPLETED;
                                break;
                            case 2:
                            case 3:
                                mappedStatus = declined;
                                break;
                            case 4:
                                mappedStatus = cancelled;
                                break;
                            case 5:
                                break;
                            default:
                                mappedStatus = TransactionStatus.FAILED;
                                break;
                        }
                        // A receipt already in the cancelled state is kept as is; any other
                        // receipt gets a copy of its fields marked CANCELLED.
                        if (!mappedStatus.equals(cancelled)) {
                            String receiptId = receipt.requestId;
                            ChannelType receiptChannel = receipt.entity;
                            TypedName receiptTypedName = receipt.acquirer;
                            Store receiptStore = receipt.store;
                            CodeName receiptCodeName = receipt.scheme;
                            ProviderKey receiptProviderKey = receipt.receiptToken;
                            FieldMap cancelledFields = FieldMap.copy(fieldMap, app.barcode.TransactionStatus.CANCELLED, 2);
                            LocaleKey localeKey = receipt.localeKey;
                            Template template = receipt.template;
                            PersistableBundle receiptExtras = receipt.posData;
                            // Argument order must match the Receipt constructor; only the fields
                            // argument differs from the original receipt.
                            receipt = new Receipt(receiptId, receiptChannel, receiptTypedName, receiptStore, receiptCodeName,
                                    receiptProviderKey, cancelledFields, localeKey, template, receiptExtras);
                        }
                    }
                    PersistableBundle persistableBundle = refundResponse.extras;
                    LocalizedName responseName = refundResponse.localizedName;
                    // Same field order as the original response, with cancelled in the state
                    // position and the possibly rewritten receipt in place of the old one.
                    refundResponse = new RefundResponse(transactionId, channel, typedName, merchantId, terminalId,
                            authorizationCode, reference, charSymbol, cardMask, amount, currency, store,
                            caseInsensitiveName, batchNumber, sequenceNumber, timestamp, productKey, offline, orderKey,
                            providerKey, codeName, described, cancelled, money2, tipAmount, account,
                            receiptPrintSettings, receipt, persistableBundle, responseName);
                }
                // This is the rewritten response, the original one, or null when the body was not
                // a RefundResponse.
                response.value = refundResponse;
                LocalizedName resultName;
                // The response's own localized name wins over the original cause's name.
                if (refundResponse == null || (resultName = refundResponse.localizedName) == null) {
                    resultName = localizedName;
                }
                response.parentInfo = resultName;
                // A given id replaces the code set by the ActionResult constructor.
                if (id != null) {
                    response.code = id;
                }
                return response;
            }
        }
        // The converted result, not the raw value, goes to the base class.
        return super.buildResponse(result, fromField, requestBody, id);
    }
}
