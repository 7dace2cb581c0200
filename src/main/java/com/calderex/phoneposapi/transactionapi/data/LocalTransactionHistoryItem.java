/*
 * Pairs a transaction request id with a flag telling whether that transaction reached a final
 * status, under the keys Gson uses for requestId and isResolved. Items come from the constructor,
 * the builder or three static factories; getForStatus derives the flag from a TransactionStatus,
 * while getResolvedItem and getUnresolvedItem fix it. Both fields are final and take part in
 * equals and hashCode, so items can serve as set members or map keys.
 */
package com.calderex.phoneposapi.transactionapi.data;

import com.google.gson.annotations.SerializedName;

/**
 * Stores the transaction request-id and the status information (isResolved==true) if it is a final status (Success or Failure).
 */
public class LocalTransactionHistoryItem {
    @SerializedName("requestId")
    private final String requestId;
    @SerializedName("isResolved")
    private final boolean isResolved;

    public LocalTransactionHistoryItem(String requestId, boolean isResolved) {
        this.requestId = requestId;
        this.isResolved = isResolved;
    }

    public static LocalTransactionHistoryItemBuilder builder() {
        return new LocalTransactionHistoryItemBuilder();
    }

    /**
     * Only SUCCESS and FAILURE yield a resolved item; any other status, and a null status, yields
     * isResolved false.
     */
    public static LocalTransactionHistoryItem getForStatus(String requestID, TransactionStatus transactionStatus) {
        return new LocalTransactionHistoryItem(
                requestID,
                transactionStatus == TransactionStatus.SUCCESS || transactionStatus == TransactionStatus.FAILURE
        );
    }

    public static LocalTransactionHistoryItem getResolvedItem(String requestId) {
        return new LocalTransactionHistoryItem(requestId, true);
    }

    public static LocalTransactionHistoryItem getUnresolvedItem(String requestId) {
        return new LocalTransactionHistoryItem(requestId, false);
    }


    /**
     * equals calls this on the other object, so a subclass that overrides it to reject this type
     * keeps equality symmetric.
     */
    public boolean canEqual(final Object other) {
        return other instanceof LocalTransactionHistoryItem;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LocalTransactionHistoryItem)) return false;
        final LocalTransactionHistoryItem other = (LocalTransactionHistoryItem) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.isResolved() != other.isResolved()) return false;
        final Object this$requestId = this.getRequestId();
        final Object other$requestId = other.getRequestId();
        // A null requestId matches only another null requestId.
        if (this$requestId == null ? other$requestId != null : !this$requestId.equals(other$requestId)) return false;
        return true;
    }

    public String getRequestId() {
        return this.requestId;
    }

    @Override
    public int hashCode() {
        // The flag adds 79 or 97 and a null id adds 43, each after multiplying by 59; a resolved
        // item with a null id hashes to (1*59+79)*59+43 = 8185.
        final int PRIM = 59;
        int result = 1;
        result = result * PRIM + (this.isResolved() ? 79 : 97);
        final Object $requestId = this.getRequestId();
        result = result * PRIM + ($requestId == null ? 43 : $requestId.hashCode());
        return result;
    }

    public boolean isResolved() {
        return this.isResolved;
    }

    @Override
    public String toString() {
        // Prints the id in quotes followed by resolved or unresolved, e.g. "r1" -> resolved; a
        // null id prints as "null" inside the quotes.
        return new StringBuilder()
                .append('"').append(requestId).append("\"")
                .append(" -> ").append(isResolved ? "resolved" : "unresolved")
                .toString();
    }

    /**
     * Builder for {@link LocalTransactionHistoryItem}
     */
    public static class LocalTransactionHistoryItemBuilder {
        /**
         * Unset builder fields stay null and false, so build() without withIsResolved gives an
         * unresolved item.
         */
        private String requestId;
        private boolean isResolved;

        public LocalTransactionHistoryItemBuilder withRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public LocalTransactionHistoryItemBuilder withIsResolved(boolean isResolved) {
            this.isResolved = isResolved;
            return this;
        }

        /**
         * Creates {@link LocalTransactionHistoryItem} instance.
         */
        public LocalTransactionHistoryItem build() {
            return new LocalTransactionHistoryItem(
                    requestId,
                    isResolved
            );
        }

        @Override
        public String toString() {
            return "LocalTransactionHistoryItem.LocalTransactionHistoryItemBuilder(requestId=" + this.requestId + ", isResolved=" + this.isResolved + ")";
        }
    }
}
