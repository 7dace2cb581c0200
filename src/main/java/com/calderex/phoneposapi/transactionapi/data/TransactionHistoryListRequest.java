/*
 * Describes one page of a transaction history query: a page index, a page size and a list of
 * filters, under the Gson keys page, itemCountForPage and filters. The builder and the no-argument
 * constructor fill unset page fields from defaultPage and defaultItemCountForPage, giving page 0
 * and 20 items, while the three-argument constructor takes every value as given. The filter list
 * is stored as passed, not copied, and stays null unless supplied. Equality and hashing cover all
 * three fields.
 */
package com.calderex.phoneposapi.transactionapi.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TransactionHistoryListRequest {
    @SerializedName("page")
    private int page;
    @SerializedName("itemCountForPage")
    private int itemCountForPage;
    @SerializedName("filters")
    private List<TransactionHistoryFilter> filters;

    /**
     * The arguments run filters first, then page, then page size, which differs from the order the
     * fields are declared in.
     */
    public TransactionHistoryListRequest(List<TransactionHistoryFilter> filters, int page, int itemCountForPage) {
        this.filters = filters;
        this.page = page;
        this.itemCountForPage = itemCountForPage;
    }

    public static TransactionHistoryListRequestBuilder builder() {
        return new TransactionHistoryListRequestBuilder();
    }

    public boolean canEqual(final Object other) {
        return other instanceof TransactionHistoryListRequest;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TransactionHistoryListRequest)) return false;
        final TransactionHistoryListRequest other = (TransactionHistoryListRequest) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getPage() != other.getPage()) return false;
        if (this.getItemCountForPage() != other.getItemCountForPage()) return false;
        final Object this$filters = this.getFilters();
        final Object other$filters = other.getFilters();
        // Delegates to List.equals, so two requests match only when their filters are equal
        // element by element in the same order.
        if (this$filters == null ? other$filters != null : !this$filters.equals(other$filters)) return false;
        return true;
    }

    public List<TransactionHistoryFilter> getFilters() {
        return this.filters;
    }

    public int getItemCountForPage() {
        return this.itemCountForPage;
    }

    public int getPage() {
        return this.page;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The ints enter the hash directly; page 0 and size 20 with null filters give
        // ((1*59+0)*59+20)*59+43 = 206602.
        result = result * PRIME + this.getPage();
        result = result * PRIME + this.getItemCountForPage();
        final Object $filters = this.getFilters();
        result = result * PRIME + ($filters == null ? 43 : $filters.hashCode());
        return result;
    }

    public void setFilters(List<TransactionHistoryFilter> filters) {
        this.filters = filters;
    }

    public void setItemCountForPage(int itemCountForPage) {
        this.itemCountForPage = itemCountForPage;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public String toString() {
        return "TransactionHistoryListRequest(filters=" + this.getFilters() + ", page=" + this.getPage() + ", itemCountForPage=" + this.getItemCountForPage() + ")";
    }


    public static class TransactionHistoryListRequestBuilder {
        private List<TransactionHistoryFilter> filters;
        private int pageValue;
        /**
         * These flags record whether withPage or withItemCountForPage ran, so an explicit value,
         * even 0, replaces the default; withItemCountForPage(0) builds a page size of 0, while
         * leaving it unset builds 20.
         */
        private boolean pageSet;
        private int itemCountForPageValue;
        private boolean itemCountForPageSet;

        public TransactionHistoryListRequest build() {
            int page = this.pageValue;
            if (!this.pageSet) {
                page = TransactionHistoryListRequest.defaultPage();
            }
            int itemCountForPage = this.itemCountForPageValue;
            if (!this.itemCountForPageSet) {
                itemCountForPage = TransactionHistoryListRequest.defaultItemCountForPage();
            }
            return new TransactionHistoryListRequest(this.filters, page, itemCountForPage);
        }

        @Override
        public String toString() {
            return "TransactionHistoryListRequest.TransactionHistoryListRequestBuilder(filters=" + this.filters + ", page$value=" + this.pageValue + ", itemCountForPage$value=" + this.itemCountForPageValue + ")";
        }

        public TransactionHistoryListRequestBuilder withFilters(List<TransactionHistoryFilter> filters) {
            this.filters = filters;
            return this;
        }

        public TransactionHistoryListRequestBuilder withItemCountForPage(int itemCountForPage) {
            this.itemCountForPageValue = itemCountForPage;
            this.itemCountForPageSet = true;
            return this;
        }

        public TransactionHistoryListRequestBuilder withPage(int page) {
            this.pageValue = page;
            this.pageSet = true;
            return this;
        }
    }

    /**
     * Shared by the builder and the no-argument constructor, so changing it moves both.
     */
    private static int defaultItemCountForPage() {
        return 20;
    }

    private static int defaultPage() {
        return 0;
    }

    /**
     * Leaves filters null; only the two page fields take defaults.
     */
    public TransactionHistoryListRequest() {
        this.page = defaultPage();
        this.itemCountForPage = defaultItemCountForPage();
    }
}
