/*
 * Describes a transaction history failure as an internal error code plus a coarse category from
 * the nested enum. The category can be passed directly, set through the builder, or derived from
 * the code by the one-argument constructor, where one specific code maps to
 * TERMINAL_CONNECTION_FAILURE and every other code to OTHER. The no-argument constructor and an
 * untouched builder fall back to OTHER through defaultError. Equality and hashing cover both
 * fields.
 */
package com.calderex.phoneposapi.transactionapi.data;

public class TransactionHistoryErrorResponse {
    private String internalErrorCode;
    private TransactionHistoryError error;

    public enum TransactionHistoryError {
        OTHER, TERMINAL_IN_UNSUPPORTED_STATE, TERMINAL_CONNECTION_FAILURE
    }

    /**
     * Shared fallback for the no-argument constructor, the builder and the one-argument
     * constructor, so changing it changes all three.
     */
    private static TransactionHistoryError defaultError() {
        return TransactionHistoryError.OTHER;
    }

    public TransactionHistoryErrorResponse(String internalErrorCode, TransactionHistoryError error) {
        this.internalErrorCode = internalErrorCode;
        this.error = error;
    }

    public static TransactionHistoryErrorResponseBuilder builder() {
        return new TransactionHistoryErrorResponseBuilder();
    }

    public boolean canEqual(final Object other) {
        return other instanceof TransactionHistoryErrorResponse;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TransactionHistoryErrorResponse)) return false;
        final TransactionHistoryErrorResponse other = (TransactionHistoryErrorResponse) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$internalErrorCode = this.getInternalErrorCode();
        final Object other$internalErrorCode = other.getInternalErrorCode();
        if (this$internalErrorCode == null ? other$internalErrorCode != null : !this$internalErrorCode.equals(other$internalErrorCode))
            return false;
        final Object this$error = this.getError();
        final Object other$error = other.getError();
        if (this$error == null ? other$error != null : !this$error.equals(other$error)) return false;
        return true;
    }

    public TransactionHistoryError getError() {
        return this.error;
    }

    public String getInternalErrorCode() {
        return this.internalErrorCode;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $internalErrorCode = this.getInternalErrorCode();
        result = result * PRIME + ($internalErrorCode == null ? 43 : $internalErrorCode.hashCode());
        final Object $error = this.getError();
        result = result * PRIME + ($error == null ? 43 : $error.hashCode());
        return result;
    }

    public void setError(TransactionHistoryError error) {
        this.error = error;
    }

    public void setInternalErrorCode(String internalErrorCode) {
        this.internalErrorCode = internalErrorCode;
    }

    @Override
    public String toString() {
        return "TransactionHistoryErrorResponse(internalErrorCode=" + this.getInternalErrorCode() + ", error=" + this.getError() + ")";
    }

    public static class TransactionHistoryErrorResponseBuilder {
        private String internalErrorCode;
        private TransactionHistoryError errorValue;
        /**
         * Records whether withError ran, so an explicit withError(null) keeps null, while a
         * builder that never set the category yields OTHER.
         */
        private boolean errorSet;

        public TransactionHistoryErrorResponse build() {
            TransactionHistoryError error = this.errorValue;
            // Example: builder().withInternalErrorCode("x").build() has error OTHER; adding
            // withError(TERMINAL_IN_UNSUPPORTED_STATE) keeps that value instead.
            if (!this.errorSet) {
                error = TransactionHistoryErrorResponse.defaultError();
            }
            return new TransactionHistoryErrorResponse(this.internalErrorCode, error);
        }

        @Override
        public String toString() {
            return "TransactionHistoryErrorResponse.TransactionHistoryErrorResponseBuilder(internalErrorCode=" + this.internalErrorCode + ", error$value=" + this.errorValue + ")";
        }

        public TransactionHistoryErrorResponseBuilder withError(TransactionHistoryError error) {
            this.errorValue = error;
            this.errorSet = true;
            return this;
        }

        public TransactionHistoryErrorResponseBuilder withInternalErrorCode(String internalErrorCode) {
            this.internalErrorCode = internalErrorCode;
            return this;
        }
    }

    /**
     * Leaves internalErrorCode null while the category defaults to OTHER.
     */
    public TransactionHistoryErrorResponse() {
        this.error = defaultError();
    }

    /**
     * internalErrorCode must be non-null because equals is called on it; the match is an exact
     * string comparison, so a padded or zero-prefixed form of the code falls to OTHER.
     */
    public TransactionHistoryErrorResponse(final String internalErrorCode) {
        this.internalErrorCode = internalErrorCode;
        // 2312: internal code for a failed terminal connection
        if (internalErrorCode.equals(String.valueOf(2312))) {
            this.error = TransactionHistoryError.TERMINAL_CONNECTION_FAILURE;
        } else {
            this.error = defaultError();
        }
    }
}
