/*
 * Builds a cancellation (variant 0) or payment request for an external payment app, and fills in
 * the request's validation, intent extras, request code and intent action according to the
 * variant. The public amount and identifier fields must be set before checkApiKey runs, and
 * addExtras copies them into the intent under variant-specific keys.
 */
package app.dispatch2;

import android.content.Intent;
import android.text.TextUtils;

import core.AppController;
import core.Helper;

/**
 * Payment or cancellation request sent to the VR payment app.
 */
public final class PaymentRequest extends PaymentIntentLauncher
{
    /**
     * Must be greater than zero for every variant, or checkApiKey throws.
     */
    public int amount;

    /**
     * Sent as the cancellation identifier for variant 0 and as the payment reference otherwise;
     * only variant 0 rejects an empty value.
     */
    public String identifier;

    @Override
    public final void checkApiKey() throws PaymentException {
        // The superclass checks run first, so their exceptions take precedence over the field
        // checks below.
        super.checkApiKey();
        switch (variant) {
            case 0: {
                if (amount <= 0) {
                    throw new PaymentException("Illegal value specified for amount!");
                }
                if (TextUtils.isEmpty(identifier)) {
                    throw new PaymentException("Identifier for cancellation missing!");
                }
                break;
            }
            case 1:
            default: {
                if (amount <= 0) {
                    throw new PaymentException("Illegal value specified for amount!");
                }
                // addExtras always sends a tax of 0.0F, so payments are refused unless that rate
                // is in the shared valid-tax set.
                if (!Helper.validTaxes.contains(0.0F)) {
                    throw new PaymentException("Illegal value specified for tax!");
                }
                break;
            }
        }
    }

    @Override
    public final void addExtras(Intent intent) {
        switch (variant) {
            case 0: {
                intent.putExtra("CANCELLATION_IDENTIFIER", identifier);
                intent.putExtra("CANCELLATION_AMOUNT", amount);
                intent.putExtra("ID", "");
                break;
            }
            case 1:
            default: {
                intent.putExtra("PAYMENT_AMOUNT", amount);
                // Tax, tip, cashier and email are fixed here rather than taken from fields.
                intent.putExtra("PAYMENT_TAX", 0.0F);
                intent.putExtra("PAYMENT_TIP_AMOUNT", 0);
                intent.putExtra("PAYMENT_CASHIER", "");
                intent.putExtra("PAYMENT_EMAIL", "");
                intent.putExtra("PAYMENT_REFERENCE", identifier);
                intent.putExtra("ID", "");
                break;
            }
        }
    }

    @Override
    public final int requestCode() {
        // Variant 1 has its own code, while variant 2 and any other non-zero value share the
        // default, so variant 5 returns 0x8DC9.
        switch (variant) {
            case 0: {
                return 0x8DC6;
            }
            case 1: {
                return 0x8DC5;
            }
            case 2:
            default: {
                return 0x8DC9;
            }
        }
    }

    // 0: cancellation, any other value: payment
    public final int variant;

    /**
     * The variant is final, so a request's kind cannot change after construction.
     */
    public PaymentRequest(AppController appController, int variant) {
        super(appController);
        this.variant = variant;
    }

    @Override
    public final String actionFor(EntityType target) {
        // The app-scheme target always gets ACTION_VIEW; the component target gets the
        // cancellation action for variant 0 and the payment action for every other variant.
        switch (variant) {
            case 0: {
                switch (target) {
                    case APP_SCHEME: {
                        return Intent.ACTION_VIEW;
                    }
                    case COMPONENT:
                    default: {
                        return "de.vrpayment.action.CANCELLATION";
                    }
                }
            }
            case 1: {
                switch (target) {
                    case APP_SCHEME: {
                        return Intent.ACTION_VIEW;
                    }
                    case COMPONENT:
                    default: {
                        return "de.vrpayment.vrpayme.action.PAYMENT";
                    }
                }
            }
            case 2:
            default: {
                switch (target) {
                    case APP_SCHEME: {
                        return Intent.ACTION_VIEW;
                    }
                    case COMPONENT:
                    default: {
                        return "de.vrpayment.vrpayme.action.PAYMENT";
                    }
                }
            }
        }
    }
}
