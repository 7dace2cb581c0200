/*
 * Immutable snapshot of a TSE's state as reported by the driver, covering identity and certificate
 * data, counters, limits, versions and flags. A second constructor takes only a Message2 and fills
 * every other field with null, false or -1, for when only a status result is available. equals and
 * hashCode cover the same fields, so equal snapshots hash alike. toString prints every value
 * against a short label. getHexIdUpper turns the serial number into an upper-case hex id.
 */
package app.model.tse2;

import app.db.CommonUtils;
import app.files2.Message2;
import app.files2.Utility;
import time.DateTime;

import java.util.Objects;

public final class TseInfo extends CommonUtils {
    public final Message2 message;
    public final String manufacturer;
    public final String description;
    /** The BSI certificate id, which the TSE reports as its description. */
    public final String certificateNumber;
    public final String serialNumber;
    public final String certificateBase64;
    public final String directoryPath;
    /**
     * These counters and limits are -1 when the object comes from the status-only constructor.
     */
    public final long countOpenTx;
    public final long maxNumOpenTx;
    public final String type;
    public final boolean demoMode;
    public final DateTime certificateExpiration;
    public final DateTime initializationDate;
    public final String publicKeyBase64;
    public final long hardwareVersion;
    public final boolean isInitialized;
    public final byte[] remainingPinTries;
    public final boolean isWormStoreVerified;
    public final boolean isAbleToVerifyTAR;
    public final boolean isTseTimeSet;

    public final boolean isFirmwareUpdateRequired;
    public final long transactionsCount;
    public final long maxTransactionCount;
    public final long softwareVersion;
    public final long dtaSpaceLimit;

    public final long signatureCount;
    public final long maxSignatureCount;
    public final long identificationKeyRemainingValidity;
    public final long identificationKeyUserWarning;


    public TseInfo(final Message2 statusIn) {
        // Every reference is null, every boolean false, and every count, limit and version -1, so
        // only message carries information.
        this(statusIn, null, null, null, null, null, -1, -1, null, -1, -1, false, null, null, null, -1, false, null, false, false, false, false, -1, -1, -1, -1, -1, -1);
    }


    /**
     * constructor for data class, initializes all fields
     */
    public TseInfo(final Message2 message,
                   String manufacturer,
                   String description,
                   String serialNumber,
                   String certificateBase64,
                   String directoryPath,
                   long countOpenTx,
                   long maxNumOpenTx,
                   String type,
                   long hardwareVersion,
                   long softwareVersion,
                   boolean demoMode,
                   DateTime certificateExpiration,
                   DateTime initializationDate,
                   String publicKeyBase64,
                   long dtaSpaceLimit,
                   boolean isInitialized,
                   byte[] remainingPinTries,
                   boolean isFirmwareUpdateRequired,
                   boolean isWormStoreVerified,
                   boolean isAbleToVerifyTAR,
                   boolean isTseTimeSet,
                   long transactionsCount,
                   long maxTransactionCount,
                   long signatureCount,
                   long maxSignatureCount,
                   long identificationKeyRemainingValidity,
                   long identificationKeyUserWarning) {
        // Parameters come in a different order from the field declarations; for example,
        // hardwareVersion and softwareVersion are adjacent here. Callers must follow this
        // positional list, not the field list.
        this.message = message;
        this.manufacturer = manufacturer;
        this.description = description;
        // certificateNumber is not a parameter; it always holds the description value, which is
        // why equals, hashCode and toString only need description.
        this.certificateNumber = description;
        this.serialNumber = serialNumber;
        this.certificateBase64 = certificateBase64;
        this.directoryPath = directoryPath;
        this.countOpenTx = countOpenTx;
        this.maxNumOpenTx = maxNumOpenTx;
        this.type = type;
        this.demoMode = demoMode;
        this.certificateExpiration = certificateExpiration;
        this.initializationDate = initializationDate;
        this.publicKeyBase64 = publicKeyBase64;
        this.hardwareVersion = hardwareVersion;
        this.isInitialized = isInitialized;
        this.remainingPinTries = remainingPinTries;
        this.isFirmwareUpdateRequired = isFirmwareUpdateRequired;
        this.isWormStoreVerified = isWormStoreVerified;
        this.isAbleToVerifyTAR = isAbleToVerifyTAR;
        this.isTseTimeSet = isTseTimeSet;
        this.transactionsCount = transactionsCount;
        this.maxTransactionCount = maxTransactionCount;
        this.softwareVersion = softwareVersion;
        this.dtaSpaceLimit = dtaSpaceLimit;
        this.signatureCount = signatureCount;
        this.maxSignatureCount = maxSignatureCount;
        this.identificationKeyRemainingValidity = identificationKeyRemainingValidity;
        this.identificationKeyUserWarning = identificationKeyUserWarning;
    }

    /**
     * Passes the serial number through Utility.compressString and returns the resulting bytes as
     * upper-case hex.
     */
    public final String getHexIdUpper() {
        final byte[] bytes = Utility.compressString(serialNumber, false);
        return Utility.bytesToHex(bytes).toUpperCase();
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof TseInfo) {
            TseInfo info = (TseInfo) other;
            // Null and objects of any other type fail the instanceof test and give false.
            // Primitives are compared first, then references through Objects.equals, where two
            // nulls count as equal.
            if (demoMode == info.demoMode && isInitialized == info.isInitialized
                    && isFirmwareUpdateRequired == info.isFirmwareUpdateRequired
                    && isWormStoreVerified == info.isWormStoreVerified && isAbleToVerifyTAR == info.isAbleToVerifyTAR
                    && isTseTimeSet == info.isTseTimeSet && countOpenTx == info.countOpenTx
                    && maxNumOpenTx == info.maxNumOpenTx && hardwareVersion == info.hardwareVersion
                    && softwareVersion == info.softwareVersion && dtaSpaceLimit == info.dtaSpaceLimit
                    && transactionsCount == info.transactionsCount && maxTransactionCount == info.maxTransactionCount
                    && signatureCount == info.signatureCount
                    && maxSignatureCount == info.maxSignatureCount
                    && identificationKeyRemainingValidity == info.identificationKeyRemainingValidity
                    && identificationKeyUserWarning == info.identificationKeyUserWarning
                    && Objects.equals(message, info.message) && Objects.equals(manufacturer, info.manufacturer)
                    && Objects.equals(description, info.description) && Objects.equals(serialNumber, info.serialNumber)
                    && Objects.equals(certificateBase64, info.certificateBase64) && Objects.equals(directoryPath, info.directoryPath)
                    && Objects.equals(type, info.type)
                    && Objects.equals(certificateExpiration, info.certificateExpiration)
                    && Objects.equals(initializationDate, info.initializationDate) && Objects.equals(publicKeyBase64, info.publicKeyBase64)
                    && Objects.equals(remainingPinTries, info.remainingPinTries)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, in the same field order as
        // equals. Boolean.hashCode gives 1231 for true and 1237 for false, so a snapshot with
        // demoMode true starts from 1231. Both methods must list the same fields: a field hashed
        // here but not compared in equals would let equal objects hash apart.
        int result = Boolean.hashCode(demoMode);
        result = result * 31 + Boolean.hashCode(isInitialized);
        result = result * 31 + Boolean.hashCode(isFirmwareUpdateRequired);
        result = result * 31 + Boolean.hashCode(isWormStoreVerified);
        result = result * 31 + Boolean.hashCode(isAbleToVerifyTAR);
        result = result * 31 + Boolean.hashCode(isTseTimeSet);
        result = result * 31 + Long.hashCode(countOpenTx);
        result = result * 31 + Long.hashCode(maxNumOpenTx);
        result = result * 31 + Long.hashCode(hardwareVersion);
        result = result * 31 + Long.hashCode(softwareVersion);
        result = result * 31 + Long.hashCode(dtaSpaceLimit);
        result = result * 31 + Long.hashCode(transactionsCount);
        result = result * 31 + Long.hashCode(maxTransactionCount);
        result = result * 31 + Long.hashCode(signatureCount);
        result = result * 31 + Long.hashCode(maxSignatureCount);
        result = result * 31 + Long.hashCode(identificationKeyRemainingValidity);
        result = result * 31 + Long.hashCode(identificationKeyUserWarning);
        result = result * 31 + Objects.hashCode(message);
        result = result * 31 + Objects.hashCode(manufacturer);
        result = result * 31 + Objects.hashCode(description);
        result = result * 31 + Objects.hashCode(serialNumber);
        result = result * 31 + Objects.hashCode(certificateBase64);
        result = result * 31 + Objects.hashCode(directoryPath);
        result = result * 31 + Objects.hashCode(type);
        result = result * 31 + Objects.hashCode(certificateExpiration);
        result = result * 31 + Objects.hashCode(initializationDate);
        result = result * 31 + Objects.hashCode(publicKeyBase64);
        return result * 31 + Objects.hashCode(remainingPinTries);
    }

    @Override
    public final String toString() {
        // Values are listed in constructor parameter order, not field order, and pair by index
        // with the labels below: 28 values for 28 labels.
        Object[] values = new Object[]{message, manufacturer, description, serialNumber, certificateBase64, directoryPath,
                countOpenTx, maxNumOpenTx, type, hardwareVersion, softwareVersion,
                demoMode, certificateExpiration, initializationDate, publicKeyBase64, dtaSpaceLimit, isInitialized,
                remainingPinTries, isFirmwareUpdateRequired, isWormStoreVerified, isAbleToVerifyTAR, isTseTimeSet,
                transactionsCount, maxTransactionCount, signatureCount, maxSignatureCount,
                identificationKeyRemainingValidity, identificationKeyUserWarning};
        String[] names;
        if ("a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p;q;r;s;t;u;v;w;x;y;z;A;B".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h;i;j;k;l;m;n;o;p;q;r;s;t;u;v;w;x;y;z;A;B".split(";");
        }
        // Output has the form TseInfo[a=…, b=…, …, B=…], with a comma and space only between
        // pairs.
        StringBuilder builder = new StringBuilder();
        builder.append(TseInfo.class.getSimpleName());
        builder.append("[");
        // The loop counts the labels, not the values. A label list longer than the values throws
        // ArrayIndexOutOfBoundsException, and a shorter one drops trailing values, so both lists
        // must change together.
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
