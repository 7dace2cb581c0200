package app.receipt.layout;

/**
 * The identifier of a merchant.
 */
public final class MerchantId extends Identifier {
    public MerchantId(Object key, String name) {
        super(key, name);
    }
}
