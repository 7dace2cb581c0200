/*
 * Read-only wrapper around one list of per-circuit reconciliation totals, with a toString for
 * logging.
 */
package eu.elnerex.mapi.core.api.response.result;

import java.util.Collections;
import java.util.List;

/**
 * The totals per card circuit that a reconciliation (end of day) reported.
 */
public class ReconciliationResponse {
    /**
     * Never null after construction, so callers can iterate without a null check.
     */
    private final List<ReconciliationCardCircuitTotal> reconciliationCardCircuitTotals;

    public ReconciliationResponse(List<ReconciliationCardCircuitTotal> reconciliationCardCircuitTotals) {
        // A null argument becomes the immutable Collections.emptyList(), so adding to it throws
        // UnsupportedOperationException; a non-null list is kept as the same reference, not
        // copied.
        this.reconciliationCardCircuitTotals = reconciliationCardCircuitTotals == null
                ? Collections.emptyList() : reconciliationCardCircuitTotals;
    }

    public List<ReconciliationCardCircuitTotal> reconciliationCardCircuitTotals() {
        return reconciliationCardCircuitTotals;
    }

    @Override
    public String toString() {
        return "ReconciliationResponse(reconciliationCardCircuitTotals=" + reconciliationCardCircuitTotals + ")";
    }
}
