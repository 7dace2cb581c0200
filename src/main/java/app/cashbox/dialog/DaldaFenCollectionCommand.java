package app.cashbox.dialog;

import java.util.HashMap;

import app.async.BaseAsyncTask;
import app.camera.ResultDispatcher;
import app.model.tse.SimpleAlertDialog;
import app.receipt.DaldaFen;
import app.receipt.Group;

/**
 * Collects closing runs into one collected closing run (grouped by cashbox) and shows it. While
 * the collection is built in the background, a wait dialog (worker) is shown; the result, the id
 * of the collected run, goes to ResultDispatcher kind 1, which closes the dialog and opens the run.
 */
public final class DaldaFenCollectionCommand extends ActionCommand {
    public final int kind;
    /** The wait dialog while the collection is built, null otherwise. */
    public Object worker;

    public DaldaFenCollectionCommand(int kind) {
        this.kind = kind;
    }

    /** Builds and shows the collection of the runs in data. */
    public final void runDaldaFen(DaldaFenCollectionData data) {
        executeWithArg(data);
    }

    @Override
    public void execute() {
        DaldaFenCollectionData data = (DaldaFenCollectionData) this.parameter;
        SimpleAlertDialog waitDialog = new SimpleAlertDialog(this.context);
        waitDialog.setIndeterminateVisible(true);
        waitDialog.setCloseButtonVisible(false);
        waitDialog.show();
        this.worker = waitDialog;
        BaseAsyncTask task = new CollectionTask(data);
        task.addCallback(new ResultDispatcher(1, this));
        task.execute();
    }

    /** Builds the collected run in the background and gives its id. */
    static final class CollectionTask extends BaseAsyncTask {
        private final DaldaFenCollectionData data;

        CollectionTask(DaldaFenCollectionData data) {
            this.data = data;
        }

        @Override
        public Object doInBackground() {
            HashMap groups = new HashMap();
            for (Object value : data.runs) {
                DaldaFen run = (DaldaFen) value;
                Group group = (Group) groups.get(run.cashboxId);
                if (group == null) {
                    group = new Group();
                    group.cashboxId = run.cashboxId;
                    group.cashboxName = run.getCashboxName();
                    groups.put(run.cashboxId, group);
                }
                group.closings.add(run);
            }
            // each group's first run has the lowest receipt ids, its last run the highest
            for (Object value : groups.values()) {
                Group group = (Group) value;
                DaldaFen first = null;
                DaldaFen last = null;
                for (DaldaFen run : group.closings) {
                    if (first == null || run.receiptIdFrom < first.receiptIdFrom) {
                        first = run;
                    }
                    if (last == null || run.receiptIdTo > last.receiptIdTo) {
                        last = run;
                    }
                }
                group.firstId = first != null ? first.id : -1L;
                group.lastId = last != null ? last.id : -1L;
            }
            DaldaFen collection = DaldaFen.create(-1L, true);
            collection.collection = true;
            collection.selectionInterval = data.dateInterval != null ? data.dateInterval.getLongLabel() : "";
            collection.generate(groups);
            return Long.valueOf(collection.id);
        }
    }
}
