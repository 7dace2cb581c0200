/*
 * Immutable result of a TSE transaction start or finish, as the driver interface returns it. It
 * holds the Message2 status with the serial number, timestamp, signature counter, transaction
 * number, signature and signature algorithm. A status-only constructor covers calls that yield
 * nothing but a status. Two fields repeat others under second names. equals, hashCode and toString
 * work only over the seven values the constructor takes.
 */
package app.model.tse2;

import app.db.CommonUtils;
import app.files2.Message2;
import time.DateTime;

import java.util.Objects;

public final class TseTransaction extends CommonUtils {
    public final Message2 result;
    public final String serialNumber;
    public final DateTime timestamp;
    public final long signatureCounter;
    public final long transactionNumber;
    public final String signature;
    public final String signatureAlgorithm;
    // the result and the serial number under the names the function check reads
    public final Message2 message;
    public final String transactionId;


    public TseTransaction(Message2 statusIn) {
        // References are null, transaction number and signature counter are -1.
        this(statusIn, null, null, -1, -1, null, null);
    }

    /**
     * constructor for data class, initializes all fields
     */
    public TseTransaction(Message2 statusIn, String serialNumber, DateTime timestamp, long signatureCounter, long transactionNumber, String signature, String signatureAlgorithm) {
        this.result = statusIn;
        this.serialNumber = serialNumber;
        this.timestamp = timestamp;
        this.signatureCounter = signatureCounter;
        this.transactionNumber = transactionNumber;
        this.signature = signature;
        this.signatureAlgorithm = signatureAlgorithm;
        // result and message get the same reference, as do serialNumber and transactionId, so each
        // pair stays identical for the object's life.
        this.message = statusIn;
        this.transactionId = serialNumber;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof TseTransaction) {
            TseTransaction transaction = (TseTransaction) other;
            // message and transactionId are left out here and in hashCode; nothing is lost, since
            // they always equal result and serialNumber.
            if (signatureCounter == transaction.signatureCounter && transactionNumber == transaction.transactionNumber
                    && Objects.equals(result, transaction.result) && Objects.equals(serialNumber, transaction.serialNumber)
                    && Objects.equals(timestamp, transaction.timestamp)
                    && Objects.equals(signature, transaction.signature) && Objects.equals(signatureAlgorithm, transaction.signatureAlgorithm)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the same multiply-by-31 scheme over the same seven fields as equals. The local
        // named result hides the field, hence this.result below.
        int result = Long.hashCode(signatureCounter);
        result = result * 31 + Long.hashCode(transactionNumber);
        result = result * 31 + Objects.hashCode(this.result);
        result = result * 31 + Objects.hashCode(serialNumber);
        result = result * 31 + Objects.hashCode(timestamp);
        result = result * 31 + Objects.hashCode(signature);
        return result * 31 + Objects.hashCode(signatureAlgorithm);
    }

    @Override
    public final String toString() {
        // Seven values pair by index with the seven labels a to g, giving text like
        // TseTransaction[a=…, b=…, …, g=…].
        Object[] values = new Object[]{result, serialNumber, timestamp, signatureCounter, transactionNumber, signature, signatureAlgorithm};
        String[] names;
        if ("a;b;c;d;e;f;g".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g".split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(TseTransaction.class.getSimpleName());
        builder.append("[");
        // The loop counts the labels, so the label string and the values array must keep the same
        // length.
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
