/*
 * Lists the payment strategies, each with a string resource for its display label and a fixed
 * string key.
 */
package app.settings4;

import com.pepperm.cashbox.demo.R;

public enum PaymentStrategy {

    FORCE_INPUT(R.string.lbl_daldaFenForceInputPaymentStrategy, "PaymentStrategyForceInput"),

    FIXED_REMAINDER(R.string.lbl_daldaFenFixedRemainderPaymentStrategy, "PaymentStrategyFixedRemainder"),

    FIXED_AMOUNT(R.string.lbl_daldaFenFixedAmountPaymentStrategy, "PaymentStrategyFixedAmount"),

    PERCENTAGE(R.string.lbl_daldaFenDefaultPaymentPercentage, "PaymentStrategyPercentage"),

    ALL(R.string.lbl_daldaFenAllPaymentStrategy, "PaymentStrategyAll"),

    ZERO(R.string.lbl_daldaFenZeroPaymentStrategy, "PaymentStrategyZero"),
    ;

    public final int labelResId;
    /**
     * A fixed string per constant that does not depend on the label text or the declaration order.
     */
    public final String strategyKey;

    PaymentStrategy(int labelResId, String strategyKey) {
        this.labelResId = labelResId;
        this.strategyKey = strategyKey;
    }
}
