/*
 * Serializes a transaction history list request with Gson and reads a list answer back, checking
 * paging defaults, the filter's date format and the two transaction times.
 */
package com.calderex.phoneposapi.transactionapi.data;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.Collections;

import org.junit.Test;

/** Phone-POS transaction history: the list request as JSON and the answer read back. */
public class TransactionHistoryJsonTest {

    /**
     * No type adapters are registered on this default Gson, so the date formats checked below come
     * from the data classes.
     */
    private final Gson gson = new Gson();

    @Test
    public void requestCarriesPagingDefaultsAndFormattedFilters() {
        // The from time carries 0.8 s of fraction, to show how the sent value treats it.
        TransactionHistoryFilter filter = TransactionHistoryFilter.builder()
                .withFilterName(TransactionHistoryFilterName.TRANSACTION_TIME)
                .withFrom(LocalDateTime.of(2026, 3, 4, 21, 5, 7, 800_000_000))
                .withTo(LocalDateTime.of(2026, 3, 5, 0, 0))
                .build();
        TransactionHistoryListRequest request = TransactionHistoryListRequest.builder()
                .withFilters(Collections.singletonList(filter)).withPage(0).build();
        JsonObject json = gson.toJsonTree(request).getAsJsonObject();
        assertEquals(0, json.get("page").getAsInt());
        // The page size is never set on the builder, yet it comes out as 20.
        assertEquals(20, json.get("itemCountForPage").getAsInt());
        JsonObject sent = json.getAsJsonArray("filters").get(0).getAsJsonObject();
        assertEquals("transactionTime", sent.get("filterName").getAsString());
        // Sent as "yyyy-MM-dd HH:mm:ss" with the fraction dropped, so 21:05:07.8 becomes
        // "21:05:07". Midnight becomes "00:00:00".
        assertEquals("2026-03-04 21:05:07", sent.get("from").getAsString());
        assertEquals("2026-03-05 00:00:00", sent.get("to").getAsString());
        // A JSON request without itemCountForPage also reads back with 20.
        assertEquals(20, gson.fromJson("{\"page\":2}", TransactionHistoryListRequest.class).getItemCountForPage());
    }

    @Test
    public void answerIsReadWithUtcAndLocalTransactionTimes() {
        String answer = "{\"pageNumber\":1,\"numberOfPages\":3,\"data\":[{\"transactionId\":\"T-9\",\"amount\":\"12.50\","
                + "\"transactionTime\":\"2026-03-04T20:05:07.800Z\",\"localTransactionTime\":\"2026-03-04T21:05:07.800\"}]}";
        TransactionHistoryListResponse response = gson.fromJson(answer, TransactionHistoryListResponse.class);
        assertEquals(3, response.getNumberOfPages());
        TransactionHistoryTransaction transaction = response.getData().get(0);
        // The UTC string with Z is read as 20:05:07.8 as written, not shifted. The local time has
        // no zone and keeps 21:05:07.8, so the hour between them comes only from the input.
        assertEquals(LocalDateTime.of(2026, 3, 4, 20, 5, 7, 800_000_000), transaction.getTransactionTime());
        assertEquals(LocalDateTime.of(2026, 3, 4, 21, 5, 7, 800_000_000), transaction.getLocalTransactionTime());
    }
}
