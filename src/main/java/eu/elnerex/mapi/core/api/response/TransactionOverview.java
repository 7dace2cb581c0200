/*
 * Summarises one shift: its date, number, status, clerk, first and last transaction dates and a
 * list of TerminalTransactions rows, readable through both fluent and get-prefixed accessors.
 */
package eu.elnerex.mapi.core.api.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@AllArgsConstructor
@NoArgsConstructor
@Accessors(fluent = true)
@Getter
public class TransactionOverview {
    private String dateOfShift;
    private int shiftNumber;
    private TransactionOverviewStatus status;
    private String clerkID;
    private String firstTransactionDate;
    private String lastTransactionDate;
    private List<TerminalTransactions> terminalTransactions;

    public String getClerkID() {
        return clerkID;
    }

    public String getDateOfShift() {
        return dateOfShift;
    }

    public String getFirstTransactionDate() {
        return firstTransactionDate;
    }

    public String getLastTransactionDate() {
        return lastTransactionDate;
    }

    public int getShiftNumber() {
        return shiftNumber;
    }

    public TransactionOverviewStatus getStatus() {
        return status;
    }

    /**
     * Returns the held list itself, so changes made through it show up in this overview.
     */
    public List<TerminalTransactions> getTerminalTransactions() {
        return terminalTransactions;
    }
}
