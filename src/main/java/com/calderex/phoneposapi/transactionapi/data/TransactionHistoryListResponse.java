/*
 * Holds one page of transaction history results: the transactions, the page number and the total
 * number of pages, under the Gson keys data, pageNumber and numberOfPages. Unlike the request,
 * nothing here has defaults: the builder and the no-argument constructor leave the list null and
 * both numbers 0, so an unset count reads the same as an explicit 0. Equality and hashing cover
 * all three fields.
 */
package com.calderex.phoneposapi.transactionapi.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransactionHistoryListResponse {
    @SerializedName("data")
    private List<TransactionHistoryTransaction> data;
    @SerializedName("pageNumber")
    private int pageNumber;
    @SerializedName("numberOfPages")
    private int numberOfPages;

    /**
     * The parameter name differs from the field; the list is stored as passed, not copied, so
     * later changes to it show through getData.
     */
    public TransactionHistoryListResponse(List<TransactionHistoryTransaction> transactionHistoryList, int pageNumber, int numberOfPages) {
        this.data = transactionHistoryList;
        this.pageNumber = pageNumber;
        this.numberOfPages = numberOfPages;
    }

    public static TransactionHistoryListResponseBuilder builder() {
        return new TransactionHistoryListResponseBuilder();
    }

    public boolean canEqual(final Object other) {
        return other instanceof TransactionHistoryListResponse;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TransactionHistoryListResponse)) return false;
        final TransactionHistoryListResponse other = (TransactionHistoryListResponse) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getPageNumber() != other.getPageNumber()) return false;
        if (this.getNumberOfPages() != other.getNumberOfPages()) return false;
        final Object this$data = this.getData();
        final Object other$data = other.getData();
        // List.equals compares transactions element by element in order, so this relies on
        // TransactionHistoryTransaction's own equals.
        if (this$data == null ? other$data != null : !this$data.equals(other$data)) return false;
        return true;
    }

    public List<TransactionHistoryTransaction> getData() {
        return this.data;
    }

    public int getNumberOfPages() {
        return this.numberOfPages;
    }

    public int getPageNumber() {
        return this.pageNumber;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The page number enters first, then the page count, then data with 43 for null; a
        // response for page 0 of 0 with no data hashes to (59*59)*59+43 = 205422.
        result = result * PRIME + this.getPageNumber();
        result = result * PRIME + this.getNumberOfPages();
        final Object $data = this.getData();
        result = result * PRIME + ($data == null ? 43 : $data.hashCode());
        return result;
    }

    public void setData(List<TransactionHistoryTransaction> data) {
        this.data = data;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    public String toString() {
        return "TransactionHistoryListResponse(data=" + this.getData() + ", pageNumber=" + this.getPageNumber() + ", numberOfPages=" + this.getNumberOfPages() + ")";
    }

    /**
     * The builder keeps plain fields with no set flags, so each number stays 0 unless its with
     * method is called.
     */
    public static class TransactionHistoryListResponseBuilder {
        private List<TransactionHistoryTransaction> data;
        private int pageNumber;
        private int numberOfPages;

        public TransactionHistoryListResponse build() {
            return new TransactionHistoryListResponse(this.data, this.pageNumber, this.numberOfPages);
        }

        @Override
        public String toString() {
            return "TransactionHistoryListResponse.TransactionHistoryListResponseBuilder(data=" + this.data + ", pageNumber=" + this.pageNumber + ", numberOfPages=" + this.numberOfPages + ")";
        }

        public TransactionHistoryListResponseBuilder withData(List<TransactionHistoryTransaction> data) {
            this.data = data;
            return this;
        }

        public TransactionHistoryListResponseBuilder withNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
            return this;
        }

        public TransactionHistoryListResponseBuilder withPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
            return this;
        }
    }

    /**
     * Leaves every field at its Java default: data null and both counts 0.
     */
    public TransactionHistoryListResponse() {
    }
}
