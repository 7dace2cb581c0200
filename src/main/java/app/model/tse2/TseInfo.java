package app.model.tse2;

import app.db.CommonUtils;
import app.files2.Message2;
import app.files2.Utility;
import time.DateTime;

import java.util.Objects;

/**
 * Immutable snapshot of TSE state. A result that carries only a status uses the single-argument
 * constructor.
 */
public final class TseInfo extends CommonUtils {
    public final Message2 status;
    public final String serialNumber;
    public final String serialNumberHex;
    public final String certificate;
    public final String clientId;
    public final String state;
    public final long remainingTransactions;
    public final long numberOfLogMessages;
    public final String tarCheckResult;
    public final boolean isWormStorePresent;
    public final DateTime lastSecureTimeUpdate;
    public final DateTime utcTime;
    public final String remainingPukDays;
    public final long maxLogMessageSize;
    public final boolean isInitialized;
    public final byte[] remainingPinTries;
    public final boolean isWormStoreVerified;
    public final boolean isAbleToVerifyTAR;
    public final boolean isTseTimeSet;

    public final boolean isFirmwareUpdateRequired;
    public final long totalDataAreaSize;
    public final long totalAuditStorageSize;
    public final long auditStorageUsageLimit;
    public final long dtaSpaceLimit;

    public final long cardLifeTimeRemaining;
    public final long cardLifeTimeUserWarning;
    public final long identificationKeyRemainingValidity;
    public final long identificationKeyUserWarning;


    public TseInfo(final Message2 statusIn) {
        // Status-only result: references null, numbers -1, flags false. Argument positions follow
        // the full constructor's parameter list, not the field order.
        this(statusIn, null, null, null, null, null, -1, -1, null, -1, -1, false, null, null, null, -1, false, null, false, false, false, false, -1, -1, -1, -1, -1, -1);
    }


    /**
     * constructor for data class, initializes all fields
     */
    public TseInfo(final Message2 status,
                   String serialNumber,
                   String serialNumberHex,
                   String certificate,
                   String clientId,
                   String state,
                   long remainingTransactions,
                   long numberOfLogMessages,
                   String tarCheckResult,
                   long maxLogMessageSize,
                   long auditStorageUsageLimit,
                   boolean isWormStorePresent,
                   DateTime lastSecureTimeUpdate,
                   DateTime utcTime,
                   String remainingPukDays,
                   long dtaSpaceLimit,
                   boolean isInitialized,
                   byte[] remainingPinTries,
                   boolean isFirmwareUpdateRequired,
                   boolean isWormStoreVerified,
                   boolean isAbleToVerifyTAR,
                   boolean isTseTimeSet,
                   long totalDataAreaSize,
                   long totalAuditStorageSize,
                   long cardLifeTimeRemaining,
                   long cardLifeTimeUserWarning,
                   long identificationKeyRemainingValidity,
                   long identificationKeyUserWarning) {
        // Parameter order differs from field declaration order (maxLogMessageSize and
        // auditStorageUsageLimit come right after tarCheckResult), so positional callers must
        // follow the parameter list.
        this.status = status;
        this.serialNumber = serialNumber;
        this.serialNumberHex = serialNumberHex;
        this.certificate = certificate;
        this.clientId = clientId;
        this.state = state;
        this.remainingTransactions = remainingTransactions;
        this.numberOfLogMessages = numberOfLogMessages;
        this.tarCheckResult = tarCheckResult;
        this.isWormStorePresent = isWormStorePresent;
        this.lastSecureTimeUpdate = lastSecureTimeUpdate;
        this.utcTime = utcTime;
        this.remainingPukDays = remainingPukDays;
        this.maxLogMessageSize = maxLogMessageSize;
        this.isInitialized = isInitialized;
        this.remainingPinTries = remainingPinTries;
        this.isFirmwareUpdateRequired = isFirmwareUpdateRequired;
        this.isWormStoreVerified = isWormStoreVerified;
        this.isAbleToVerifyTAR = isAbleToVerifyTAR;
        this.isTseTimeSet = isTseTimeSet;
        this.totalDataAreaSize = totalDataAreaSize;
        this.totalAuditStorageSize = totalAuditStorageSize;
        this.auditStorageUsageLimit = auditStorageUsageLimit;
        this.dtaSpaceLimit = dtaSpaceLimit;
        this.cardLifeTimeRemaining = cardLifeTimeRemaining;
        this.cardLifeTimeUserWarning = cardLifeTimeUserWarning;
        this.identificationKeyRemainingValidity = identificationKeyRemainingValidity;
        this.identificationKeyUserWarning = identificationKeyUserWarning;
    }

    /**
     * Passes the certificate through Utility.compressString and returns the resulting bytes as
     * upper-case hex.
     */
    public final String getHexIdUpper() {
        final byte[] bytes = Utility.compressString(certificate, false);
        return Utility.bytesToHex(bytes).toUpperCase();
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof TseInfo) {
            TseInfo info = (TseInfo) other;
            // Every field takes part in equality, so two snapshots are equal only when status and
            // all values match.
            if (isWormStorePresent == info.isWormStorePresent && isInitialized == info.isInitialized
                    && isFirmwareUpdateRequired == info.isFirmwareUpdateRequired
                    && isWormStoreVerified == info.isWormStoreVerified && isAbleToVerifyTAR == info.isAbleToVerifyTAR
                    && isTseTimeSet == info.isTseTimeSet && remainingTransactions == info.remainingTransactions
                    && numberOfLogMessages == info.numberOfLogMessages && maxLogMessageSize == info.maxLogMessageSize
                    && auditStorageUsageLimit == info.auditStorageUsageLimit && dtaSpaceLimit == info.dtaSpaceLimit
                    && totalDataAreaSize == info.totalDataAreaSize && totalAuditStorageSize == info.totalAuditStorageSize
                    && cardLifeTimeRemaining == info.cardLifeTimeRemaining
                    && cardLifeTimeUserWarning == info.cardLifeTimeUserWarning
                    && identificationKeyRemainingValidity == info.identificationKeyRemainingValidity
                    && identificationKeyUserWarning == info.identificationKeyUserWarning
                    && Objects.equals(status, info.status) && Objects.equals(serialNumber, info.serialNumber)
                    && Objects.equals(serialNumberHex, info.serialNumberHex) && Objects.equals(certificate, info.certificate)
                    && Objects.equals(clientId, info.clientId) && Objects.equals(state, info.state)
                    && Objects.equals(tarCheckResult, info.tarCheckResult)
                    && Objects.equals(lastSecureTimeUpdate, info.lastSecureTimeUpdate)
                    && Objects.equals(utcTime, info.utcTime) && Objects.equals(remainingPukDays, info.remainingPukDays)
                    && Objects.equals(remainingPinTries, info.remainingPinTries)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds each field in with factor 31 in a fixed order. A field added to equals must be
        // added here too, so that equal objects keep equal hashes.
        int result = Boolean.hashCode(isWormStorePresent);
        result = result * 31 + Boolean.hashCode(isInitialized);
        result = result * 31 + Boolean.hashCode(isFirmwareUpdateRequired);
        result = result * 31 + Boolean.hashCode(isWormStoreVerified);
        result = result * 31 + Boolean.hashCode(isAbleToVerifyTAR);
        result = result * 31 + Boolean.hashCode(isTseTimeSet);
        result = result * 31 + Long.hashCode(remainingTransactions);
        result = result * 31 + Long.hashCode(numberOfLogMessages);
        result = result * 31 + Long.hashCode(maxLogMessageSize);
        result = result * 31 + Long.hashCode(auditStorageUsageLimit);
        result = result * 31 + Long.hashCode(dtaSpaceLimit);
        result = result * 31 + Long.hashCode(totalDataAreaSize);
        result = result * 31 + Long.hashCode(totalAuditStorageSize);
        result = result * 31 + Long.hashCode(cardLifeTimeRemaining);
        result = result * 31 + Long.hashCode(cardLifeTimeUserWarning);
        result = result * 31 + Long.hashCode(identificationKeyRemainingValidity);
        result = result * 31 + Long.hashCode(identificationKeyUserWarning);
        result = result * 31 + Objects.hashCode(status);
        result = result * 31 + Objects.hashCode(serialNumber);
        result = result * 31 + Objects.hashCode(serialNumberHex);
        result = result * 31 + Objects.hashCode(certificate);
        result = result * 31 + Objects.hashCode(clientId);
        result = result * 31 + Objects.hashCode(state);
        result = result * 31 + Objects.hashCode(tarCheckResult);
        result = result * 31 + Objects.hashCode(lastSecureTimeUpdate);
        result = result * 31 + Objects.hashCode(utcTime);
        result = result * 31 + Objects.hashCode(remainingPukDays);
        return result * 31 + Objects.hashCode(remainingPinTries);
    }

    @Override
    public final String toString() {
        // Order follows the full constructor's parameters, not the field declarations.
        Object[] values = new Object[]{status, serialNumber, serialNumberHex, certificate, clientId, state,
                remainingTransactions, numberOfLogMessages, tarCheckResult, maxLogMessageSize, auditStorageUsageLimit,
                isWormStorePresent, lastSecureTimeUpdate, utcTime, remainingPukDays, dtaSpaceLimit, isInitialized,
                remainingPinTries, isFirmwareUpdateRequired, isWormStoreVerified, isAbleToVerifyTAR, isTseTimeSet,
                totalDataAreaSize, totalAuditStorageSize, cardLifeTimeRemaining, cardLifeTimeUserWarning,
                identificationKeyRemainingValidity, identificationKeyUserWarning};
        String[] names;
        // names holds 28 labels, a through z then A and B, paired by index with values. A new
        // field needs an entry in both: the loop runs over names, so a missing label drops a value
        // and an extra one reads past the end of values.
        if ("a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p;q;r;s;t;u;v;w;x;y;z;A;B".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p;q;r;s;t;u;v;w;x;y;z;A;B".split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(TseInfo.class.getSimpleName());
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
