/*
 * Value key over an order id, amount, reference and status; two keys are equal only when all four
 * match, and the hash mixes the same four, so equal keys land in the same map bucket.
 */
package billing;

import java.util.Objects;

import app.receipt.layout.CodeName;

import support.types.ObjectUtils;

public final class OrderKey {

    public final String orderId;
    public final CodeName amount;
    public final String reference;
    public final CaseInsensitiveName status;

    public OrderKey(String orderId, CodeName amount, String reference, CaseInsensitiveName status) {
        this.orderId = orderId;
        this.amount = amount;
        this.reference = reference;
        this.status = status;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof OrderKey)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        OrderKey other = (OrderKey) obj;
        if (ObjectUtils.areEqual(this.amount, other.amount) && ObjectUtils.areEqual(this.reference, other.reference) && ObjectUtils.areEqual(this.status, other.status) && ObjectUtils.areEqual(this.orderId, other.orderId)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return Objects.hash(new Object[]{this.orderId, this.amount, this.reference, this.status});
    }

    public final String toString() {
        // Reference and status are left out of the text form, so two unequal keys can print alike.
        return this.orderId + "-" + this.amount;
    }
}
