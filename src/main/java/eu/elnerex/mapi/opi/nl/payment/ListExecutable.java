/*
 * Main-loop task that passes a list to an OpiPaymentAdministrationDelegate for storage. Type 0
 * stores receipts and any other type stores journals.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;

import java.util.List;

public final class ListExecutable
implements AndroidMainLoopScheduler.Executable {
    public final int type;
    public final OpiPaymentAdministrationDelegate delegate;
    /**
     * Raw List passed as given to the store method; its element type is not checked here.
     */
    public final List list;

    public ListExecutable(OpiPaymentAdministrationDelegate delegate, List list, int type) {
        this.type = type;
        this.delegate = delegate;
        this.list = list;
    }

    @Override
    public final void execute() {
        switch (this.type) {
            case 0: {
                OpiPaymentAdministrationDelegate.storeReceipts(this.delegate, this.list);
                return;
            }
            default: {
                OpiPaymentAdministrationDelegate.storeJournals(this.delegate, this.list);
                return;
            }
        }
    }
}
