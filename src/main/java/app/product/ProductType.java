/*
 * Lists the product kinds, each with its stored code, name string resource and icon drawable, and
 * maps stored codes back to kinds.
 */
package app.product;

import com.pepperm.cashbox.demo.R;

public enum ProductType {
    PRODUCT_STANDARD(0, R.string.lbl_product, R.drawable.product),
    PRODUCT_WITH_WAREHOUSE(1, R.string.lbl_warehouseProductType, R.drawable.warehouse),
    COUPON(2, R.string.lbl_coupon,R.drawable.coupon),
    CUSTOMER_CREDIT(3,R.string.lbl_credit,R.drawable.tip),
    TEXT_ONLY(4, R.string.lbl_productTypeText,R.drawable.print);

    public final int code;
    public final int nameResId;
    public final int iconResId;

    ProductType(int code, int nameResId, int iconResId) {
        this.code = code;
        this.nameResId = nameResId;
        this.iconResId = iconResId;
    }


    /**
     * Searches all values by code; an unknown code, such as 9, yields PRODUCT_STANDARD instead of
     * an error.
     */
    public static ProductType fromCode(int code) {

        for (ProductType level : ProductType.values()) {
            if (level.code == code) {
                return level;
            }
        }
        return PRODUCT_STANDARD;
    }
}
