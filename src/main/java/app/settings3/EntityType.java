package app.settings3;

import com.pepperm.cashbox.demo.R;

/**
 * The kinds of records the protocol, the locks, the documents and the selection dialogs refer to.
 * The code is stored in the EntityTypeID / OwnerEntityType columns and handed on in intents (the
 * screens open the protocol with these codes, e.g. 3 for products, 101 for receipts); the key names
 * an owner in document paths ("file:///documents/&lt;key&gt;/&lt;id&gt;"). Master data has codes
 * below 100, transactions (receipts, closing runs, time records, certificates) above.
 * The protocol filter lists the constants in declaration order.
 */
public enum EntityType {
    DISPLAY_ALL(-1, "all", "DisplayAll", R.string.lbl_all),
    NONE(0, "none", "None", R.string.lbl_none),
    CASHBOX(1, "cashbox", "Cashbox", R.string.lbl_cashbox),
    PRODUCTGROUP(2, "productgroup", "ProductGroup", R.string.lbl_productGroup),
    PRODUCT(3, "product", "Product", R.string.lbl_product),
    CUSTOMER(4, "customer", "Customer", R.string.lbl_customer),
    DISCOUNT(5, "discount", "Discount", R.string.lbl_discount),
    PRINTER(6, "printer", "Printer", R.string.lbl_printer),
    CUSTOMERGROUP(7, "customergroup", "CustomerGroup", R.string.lbl_customerGroup),
    USERGROUP(8, "usergroup", "UserGroup", R.string.lbl_userGroup),
    USER(9, "user", "User", R.string.lbl_user),
    BASICSETTING(10, "basicsetting", "BasicSetting", R.string.lbl_basicSettings),
    PAYMENTMETHOD(11, "paymentmethod", "PaymentMethod", R.string.lbl_paymentMethod),
    PRODUCTPRICINGRULE(12, "pricingrule", "ProductPricingRule", R.string.lbl_pricingRules),
    BALANCE(13, "balance", "Balance", R.string.lbl_warehouse),
    PAYMENTBOOKINGTEMPLATE(14, "paymentbookingtemplate", "PaymentBookingTemplate", R.string.lbl_payment),
    L(15, "timerecordtask", "TimeRecordTask", R.string.lbl_timeRecordTask),
    RECEIPT(101, "receipt", "Receipt", R.string.lbl_receipt),
    RECEIPT_CONFIRMATION(110, "receiptconfirmation", "ReceiptConfirmation", R.string.lbl_receiptConfirmations),
    DALDAFEN(201, "closing", "ClosingRun", R.string.lbl_closing),
    TIMERECORD(301, "timerecord", "TimeRecord", R.string.lbl_timeRecord),
    CERTIFICATE(401, "certificate", "Certificate", R.string.lbl_protocol),
    DOCUMENT(402, "document", "Document", R.string.lbl_documents);

    /** The time recording task under the other names its callers use. */
    public static final EntityType TIMERECORDTASK = L;
    public static final EntityType TIME_RECORDING_TASK = L;
    public static final EntityType TIME_RECORD_TASK = L;
    public static final EntityType TASK = L;

    public final int code;
    public final int typeId;
    public final int id;
    public final String key;
    /** The key, as document URIs name their owner. */
    public final String name;
    public final String typeName;
    public final int labelResId;
    /** The same label under the names other callers use. */
    public final int nameResId;
    public final int titleResId;
    /** The type's name, as in log lines. */
    public final String beanName;

    EntityType(int code, String key, String typeName, int labelResId) {
        this.code = code;
        this.typeId = code;
        this.id = code;
        this.key = key;
        this.name = key;
        this.typeName = typeName;
        this.labelResId = labelResId;
        this.nameResId = labelResId;
        this.titleResId = labelResId;
        this.beanName = typeName;
    }

    /** The type with the given code; NONE for an unknown code. */
    public static EntityType fromCode(int code) {
        for (EntityType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return NONE;
    }

    public static EntityType fromId(int id) {
        return fromCode(id);
    }
}
