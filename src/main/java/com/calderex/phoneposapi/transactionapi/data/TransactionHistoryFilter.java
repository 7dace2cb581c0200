/*
 * Represents one filter of a transaction history query: a filter name, a single value and a
 * from/to range, all held as strings under their own Gson keys. The builder turns typed input into
 * those strings: the name comes from TransactionHistoryFilterName, and each of value, from and to
 * can be given as a String, an int or a LocalDateTime, which is formatted in one fixed pattern.
 * Nothing here checks whether a filter needs a value or a range, and any field left unset stays
 * null. Equality and hashing cover all four fields.
 */
package com.calderex.phoneposapi.transactionapi.data;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TransactionHistoryFilter {
    @SerializedName("filterName")
    private String filterName;
    @SerializedName("value")
    private String value;
    @SerializedName("from")
    private String from;
    @SerializedName("to")
    private String to;

    public TransactionHistoryFilter(String filterName, String value, String from, String to) {
        this.filterName = filterName;
        this.value = value;
        this.from = from;
        this.to = to;
    }

    public static TransactionHistoryFilterBuilder builder() {
        return new TransactionHistoryFilterBuilder();
    }

    /**
     * equals calls this on the other object, so a subclass can refuse equality with this type and
     * keep equals symmetric.
     */
    public boolean canEqual(final Object other) {
        return other instanceof TransactionHistoryFilter;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TransactionHistoryFilter)) return false;
        final TransactionHistoryFilter other = (TransactionHistoryFilter) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$filterName = this.getFilterName();
        final Object other$filterName = other.getFilterName();
        if (this$filterName == null ? other$filterName != null : !this$filterName.equals(other$filterName)) return false;
        final Object this$value = this.getValue();
        final Object other$value = other.getValue();
        if (this$value == null ? other$value != null : !this$value.equals(other$value)) return false;
        final Object this$from = this.getFrom();
        final Object other$from = other.getFrom();
        if (this$from == null ? other$from != null : !this$from.equals(other$from)) return false;
        final Object this$to = this.getTo();
        final Object other$to = other.getTo();
        if (this$to == null ? other$to != null : !this$to.equals(other$to)) return false;
        return true;
    }

    public String getFilterName() {
        return this.filterName;
    }

    public String getFrom() {
        return this.from;
    }

    public String getTo() {
        return this.to;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        // Fields fold in the order name, value, from, to with multiplier 59 and 43 for null, so an
        // all-null filter hashes to 21100921 (102, then 6061, then 357642, then 21100921).
        final int PRIME = 59;
        int result = 1;
        final Object $filterName = this.getFilterName();
        result = result * PRIME + ($filterName == null ? 43 : $filterName.hashCode());
        final Object $value = this.getValue();
        result = result * PRIME + ($value == null ? 43 : $value.hashCode());
        final Object $from = this.getFrom();
        result = result * PRIME + ($from == null ? 43 : $from.hashCode());
        final Object $to = this.getTo();
        result = result * PRIME + ($to == null ? 43 : $to.hashCode());
        return result;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "TransactionHistoryFilter(filterName=" + this.getFilterName() + ", value=" + this.getValue() + ", from=" + this.getFrom() + ", to=" + this.getTo() + ")";
    }

    public static class TransactionHistoryFilterBuilder {
        /**
         * The three LocalDateTime setters share it, so every date value uses a 24-hour clock with
         * whole seconds and drops any fraction of a second; DateTimeFormatter is immutable and
         * thread-safe, so one static instance is enough.
         */
        private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        /**
         * Each setter overwrites its field, so when overloads for the same field are mixed, the
         * last call wins.
         */
        private String filterName;
        private String value;
        private String from;
        private String to;

        /**
         * Passes the strings through unchanged; calling build twice gives two separate but equal
         * filters.
         */
        public TransactionHistoryFilter build() {
            return new TransactionHistoryFilter(this.filterName, this.value, this.from, this.to);
        }

        @Override
        public String toString() {
            return "TransactionHistoryFilter.TransactionHistoryFilterBuilder(filterName=" + this.filterName + ", value=" + this.value + ", from=" + this.from + ", to=" + this.to + ")";
        }

        /**
         * Stores the enum's wire string rather than its constant name; a null argument throws
         * NullPointerException.
         */
        public TransactionHistoryFilterBuilder withFilterName(TransactionHistoryFilterName filterName) {
            this.filterName = filterName.getValue();
            return this;
        }

        public TransactionHistoryFilterBuilder withFrom(String from) {
            this.from = from;
            return this;
        }

        public TransactionHistoryFilterBuilder withTo(String to) {
            this.to = to;
            return this;
        }

        public TransactionHistoryFilterBuilder withValue(String value) {
            this.value = value;
            return this;
        }

        /**
         * Integer.toString gives plain decimal with a leading minus for negatives, e.g. 42 becomes
         * "42" and -7 becomes "-7".
         */
        public TransactionHistoryFilterBuilder withFrom(int from) {
            this.from = Integer.toString(from);
            return this;
        }

        public TransactionHistoryFilterBuilder withTo(int to) {
            this.to = Integer.toString(to);
            return this;
        }

        public TransactionHistoryFilterBuilder withValue(int value) {
            this.value = Integer.toString(value);
            return this;
        }

        /**
         * A null LocalDateTime throws NullPointerException here, whereas the String overload would
         * simply store null.
         */
        public TransactionHistoryFilterBuilder withFrom(LocalDateTime from) {
            this.from = from.format(dateTimeFormatter);
            return this;
        }

        public TransactionHistoryFilterBuilder withTo(LocalDateTime to) {
            this.to = to.format(dateTimeFormatter);
            return this;
        }

        public TransactionHistoryFilterBuilder withValue(LocalDateTime value) {
            this.value = value.format(dateTimeFormatter);
            return this;
        }
    }
}
