package eu.elnerex.mapi.core.payment.receipt;

/**
 * A logo to print on a payment receipt: its name, the bitmap data and the data's hash, as the
 * terminal sent them.
 */
public class Logo {
    private final String name;
    private final String bitmapData;
    private final String bitmapHash;

    public Logo(String name, String bitmapData, String bitmapHash) {
        this.name = name;
        this.bitmapData = bitmapData;
        this.bitmapHash = bitmapHash;
    }

    public String name() {
        return name;
    }

    public String bitmapData() {
        return bitmapData;
    }

    public String bitmapHash() {
        return bitmapHash;
    }

    @Override
    public String toString() {
        return "Logo(name=" + name + ", bitmapHash=" + bitmapHash + ")";
    }
}
