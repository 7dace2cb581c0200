/*
 * Shift reconciliation record with optional date, shift, status, clerk and transaction-range
 * strings, plus a list of circuit totals. Lombok generates a no-arg constructor for the XML mapper
 * and the all-fields constructor below for callers. It also generates fluent getters and setters
 * named after each field.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * With fluent accessors, shiftNumber() reads the field and shiftNumber(x) sets it and returns
 * this, so setter calls can be chained.
 */
@NoArgsConstructor
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class Reconciliation {

    @Element(name = "DateOfShift", required = false)
    private String dateOfShift;
    @Element(name = "ShiftNumber", required = false)
    private String shiftNumber;
    @Element(name = "Status", required = false)
    private String status;
    @Element(name = "ClerkID", required = false)
    private String clerkID;
    @Element(name = "FirstTransactionDate", required = false)
    private String firstTransactionDate;
    @Element(name = "LastTransactionDate", required = false)
    private String lastTransactionDate;
    /**
     * Not inline, so the CircuitTotal entries are expected inside a wrapping CircuitTotals
     * element.
     */
    @ElementList(name = "CircuitTotals", required = false)
    private List<CircuitTotal> circuitTotals;

    /**
     * Arguments are stored in the order given and are not checked. Any of them may be null,
     * matching the optional XML mapping.
     */
    public Reconciliation(String dateOfShift, String shiftNumber, String status, String clerkID, String firstTransactionDate, String lastTransactionDate, List<CircuitTotal> circuitTotals) {
        this.dateOfShift = dateOfShift;
        this.shiftNumber = shiftNumber;
        this.status = status;
        this.clerkID = clerkID;
        this.firstTransactionDate = firstTransactionDate;
        this.lastTransactionDate = lastTransactionDate;
        this.circuitTotals = circuitTotals;
    }
}
