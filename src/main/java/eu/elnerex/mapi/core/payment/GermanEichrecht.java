package eu.elnerex.mapi.core.payment;

/**
 * The German calibration law (Eichrecht) data of a charging transaction: the meter's public key
 * and the signed meter value, both as hexadecimal text.
 */
public class GermanEichrecht {
    private final String publicKey;
    private final String signedMeterValue;

    public GermanEichrecht(String publicKey, String signedMeterValue) {
        this.publicKey = publicKey;
        this.signedMeterValue = signedMeterValue;
    }

    public String publicKey() {
        return publicKey;
    }

    public String signedMeterValue() {
        return signedMeterValue;
    }

    @Override
    public String toString() {
        return "GermanEichrecht(publicKey=" + publicKey + ", signedMeterValue=" + signedMeterValue + ")";
    }
}
