package paymenttypes;

import java.util.ArrayList;

import app.settings3.PaymentMethod;
import payment.driver.PaymentProvider;

/**
 * Finds the payment methods that are paid by bank transfer: the active methods booked without a
 * terminal that are not cash.
 */
public final class PaymentTypeResolver {
    public final int kind;

    public PaymentTypeResolver(int kind) {
        this.kind = kind;
    }

    public static ArrayList<PaymentMethod> listTransferMethods() {
        ArrayList<PaymentMethod> result = new ArrayList<>();
        for (PaymentMethod method : PaymentMethod.getFiltered(false, false, false)) {
            if (!method.isCash() && method.getType() == PaymentProvider.GENERIC) {
                result.add(method);
            }
        }
        return result;
    }
}
