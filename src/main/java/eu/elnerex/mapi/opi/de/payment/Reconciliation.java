package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.ElementList;

import java.util.ArrayList;
import java.util.List;

/**
 * The Reconciliation element of a service response: one TotalAmount per card circuit and payment
 * type. The totals appear inline and may repeat; without any the list stays empty.
 */
public class Reconciliation {

    @ElementList(entry = "TotalAmount", inline = true, required = false, type = TotalAmount.class)
    private List<TotalAmount> totalAmount = new ArrayList<>();

    public List<TotalAmount> totalAmount() {
        return totalAmount;
    }
}
