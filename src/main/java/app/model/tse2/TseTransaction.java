package app.model.tse2;

import app.db.CommonUtils;
import app.files2.Message2;
import time.DateTime;

import java.util.Objects;

/**
 * Result of a transaction call. The status-only constructor builds results that carry no
 * transaction data.
 */
public final class TseTransaction extends CommonUtils {
    public final Message2 status;
    public final String clientId;
    public final DateTime transactionStartTime;
    public final long transactionNumber;
    public final long signatureCounter;
    public final String timeStamp;
    public final String signature;


    public TseTransaction(Message2 statusIn) {
        // References are null, and transaction number and signature counter are -1.
        this(statusIn, null, null, -1, -1, null, null);
    }

    /**
     * constructor for data class, initializes all fields
     */
    public TseTransaction(Message2 statusIn, String clientId, DateTime transactionStartTime, long transactionNumber, long signatureCounter, String timeStamp, String signature) {
        this.status = statusIn;
        this.clientId = clientId;
        this.transactionStartTime = transactionStartTime;
        this.transactionNumber = transactionNumber;
        this.signatureCounter = signatureCounter;
        this.timeStamp = timeStamp;
        this.signature = signature;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof TseTransaction) {
            TseTransaction transaction = (TseTransaction) other;
            // All seven fields must match for two transactions to be equal.
            if (transactionNumber == transaction.transactionNumber && signatureCounter == transaction.signatureCounter
                    && Objects.equals(status, transaction.status) && Objects.equals(clientId, transaction.clientId)
                    && Objects.equals(transactionStartTime, transaction.transactionStartTime)
                    && Objects.equals(timeStamp, transaction.timeStamp) && Objects.equals(signature, transaction.signature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same fields as equals, combined with factor 31; keep the two in step.
        int result = Long.hashCode(transactionNumber);
        result = result * 31 + Long.hashCode(signatureCounter);
        result = result * 31 + Objects.hashCode(status);
        result = result * 31 + Objects.hashCode(clientId);
        result = result * 31 + Objects.hashCode(transactionStartTime);
        result = result * 31 + Objects.hashCode(timeStamp);
        return result * 31 + Objects.hashCode(signature);
    }

    @Override
    public final String toString() {
        Object[] values = new Object[]{status, clientId, transactionStartTime, transactionNumber, signatureCounter, timeStamp, signature};
        String[] names;
        // Seven labels, a through g, paired by index with values. The loop indexes values by
        // names, so both arrays must keep the same length.
        if ("a;b;c;d;e;f;g".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g".split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(TseTransaction.class.getSimpleName());
        builder.append("[");
        for (int index = 0; index < names.length; index++) {
            builder.append(names[index]);
            builder.append("=");
            builder.append(values[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
