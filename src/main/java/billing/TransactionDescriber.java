/*
 * Computes one of a refund response's lazily cached values, chosen by mode: 0 a Date from its
 * time, 1 unforced JSON for DbUtility.pool2 through ByteList.writeTransaction, and any other mode
 * a "Transaction" description of its fields.
 */
package billing;

import java.util.Date;

import app.tls.AbstractConverter;

import app.dispatch.ByteList;
import app.dispatch.FormatBuilder;
import app.dispatch.JsonWriter;

import functions.Callable;

import app.helper.DbUtility;

import support.types.BaseTask;

public final class TransactionDescriber extends BaseTask implements Callable {

    public final int mode;
    public final RefundResponse transaction;

    public TransactionDescriber(RefundResponse transaction, int mode) {
        this.mode = mode;
        this.transaction = transaction;
    }

    @Override
    public final Object call() {
        switch (this.mode) {
            case 0:
                return new Date(this.transaction.time);
            case 1: {
                FormatBuilder builder = new JsonWriter(DbUtility.pool2, 2, 1);
                ByteList.writeTransaction(builder, this.transaction, false);
                return (String) builder.build();
            }
            default: {
                RefundResponse transaction = this.transaction;
                // status must be non-null, since its key and display are read; a null account or
                // refund becomes null in the list, and a present refund shows only as the marker
                // "R", not its contents.
                return AbstractConverter.describeObject(transaction, "Transaction", new Object[]{transaction.id, transaction.reference, transaction.externalId, transaction.description, transaction.product, transaction.source, transaction.note, transaction.amount, transaction.status.key, transaction.status.display, transaction.time, transaction.details, transaction.total, transaction.completedTime, transaction.account != null ? transaction.account.currency : null, transaction.category, transaction.origin, transaction.refund != null ? "R" : null}, false);
            }
        }
    }
}
