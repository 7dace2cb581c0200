package payment.driver;

import com.pepperm.cashbox.demo.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.accounting.PaymentDriverBase;
import app.helper.DbUtility;

/**
 * The kinds of payment a payment method can use, each with the driver that carries out its
 * payments. A payment method stores the constant's name; transaction data stores it in lower case
 * under "provider".
 */
public enum PaymentProvider {
    // The order is the one PaymentMethodEditDialog and ReceiptPayCallback switch on (ordinal()).
    CASH("Cash", 0, false, booked()),
    GENERIC("Generic", 0, false, booked()),
    SUMUP("SumUp", 0, true, new MultiPaymentDriver(1)),
    OPTIPAY("Optipay", 0, true, new PaymentDriverZvt(2)),
    ZVT("ZVT", 0, true, new PaymentDriverZvt(0)),
    EVIS("EVIS", 0, true, new MultiPaymentDriver(0)),
    SIGNATURE("Signature", R.string.lbl_paymentMethodDriver_signature_info, false, new PaymentDriverZvt(3)),
    NATIVE_A920("A920", 0, true, new A920Driver(3)),
    HOBEX("hobex", 0, true, new HobexPaymentDriver()),
    EPAYGARNOMEX("ePay GarnoMex", 0, true, new PaymentDriverEpayGarnoMexE()),
    SPOS("S-POS", 0, true, new SposPaymentDriver()),
    GPTOM("GP tom", 0, true, new GptomPaymentDriver()),
    SOFTPAY("Softpay", 0, true, new SoftpayPaymentDriver()),
    VR_PAYME("VR pay me", 0, true, new VRPayMeDriver());

    private final String displayName;
    private final int descriptionResId;
    public final boolean electronicPaymentPossible;
    public final PaymentDriverBase driver;
    /** Whether a payment of this provider can be cancelled at its terminal. */
    public final boolean cancelAllowed;
    /** Whether a payment of this provider can be refunded at its terminal. */
    public final boolean refundAllowed;
    /**
     * The payment methods of this provider whose terminal is logged on; a terminal log-off takes
     * its method out again.
     */
    public final Set registry = Collections.synchronizedSet(new HashSet());

    PaymentProvider(String displayName, int descriptionResId, boolean electronicPaymentPossible, PaymentDriverBase driver) {
        this.displayName = displayName;
        this.descriptionResId = descriptionResId;
        this.electronicPaymentPossible = electronicPaymentPossible;
        this.driver = driver;
        this.cancelAllowed = electronicPaymentPossible;
        this.refundAllowed = electronicPaymentPossible;
    }

    /**
     * A payment without a terminal is booked as soon as it is started: the driver reports success.
     */
    private static StubDriver booked() {
        StubDriver stubDriver = new StubDriver();
        stubDriver.result = new ExecutionResult();
        return stubDriver;
    }

    /**
     * A receipt paid at a terminal is not reopened; the payment is cancelled or refunded there.
     */
    public boolean allowsReopen() {
        return !electronicPaymentPossible;
    }

    public String getName() {
        return name();
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }

    public String getDescription() {
        return descriptionResId == 0 ? "" : DbUtility.resolveResourceString(DbUtility.resources, descriptionResId);
    }

    /**
     * The provider named under "provider" in the transaction data; GENERIC when there is none.
     */
    public static PaymentProvider fromJson(JSONObject transactionData) {
        String provider = transactionData == null ? "" : transactionData.optString("provider", "");
        for (PaymentProvider p : values()) {
            if (p.name().equalsIgnoreCase(provider)) {
                return p;
            }
        }
        return GENERIC;
    }

    public static PaymentProvider fromTransactionData(String transactionDataJson) {
        if (transactionDataJson == null || transactionDataJson.isEmpty()) {
            return GENERIC;
        }
        try {
            return fromJson(new JSONObject(transactionDataJson));
        } catch (JSONException e) {
            return GENERIC;
        }
    }
}
