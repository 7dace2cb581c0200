package app.settings3;

import com.pepperm.cashbox.demo.R;

/**
 * The kinds of records the protocol, the locks, the documents and the selection dialogs refer to.
 * The code is stored in the EntityTypeID / OwnerEntityType columns and handed on in intents; the
 * key names an owner in document paths ("file:///documents/&lt;key&gt;/&lt;id&gt;").
 * The protocol filter lists the constants in declaration order.
 */
public enum EntityType {
    DISPLAY_ALL(-1, "all", "DisplayAll", R.string.lbl_all),
    NONE(0, "none", "None", R.string.lbl_none),
    RECEIPT(101, "receipt", "Receipt", R.string.lbl_receipt),
    RECEIPT_CONFIRMATION(102, "receiptconfirmation", "ReceiptConfirmation", R.string.lbl_receiptConfirmations),
    DALDAFEN(110, "closing", "ClosingRun", R.string.lbl_closing),
    BALANCE(201, "balance", "Balance", R.string.lbl_warehouse),
    TIMERECORD(301, "timerecord", "TimeRecord", R.string.lbl_timeRecord),
    CERTIFICATE(401, "certificate", "Certificate", R.string.lbl_protocol),
    DOCUMENT(402, "document", "Document", R.string.lbl_documents),
    PRODUCT(501, "product", "Product", R.string.lbl_product),
    PRODUCTGROUP(502, "productgroup", "ProductGroup", R.string.lbl_productGroup),
    PRODUCTPRICINGRULE(503, "pricingrule", "ProductPricingRule", R.string.lbl_pricingRules),
    DISCOUNT(504, "discount", "Discount", R.string.lbl_discount),
    CUSTOMER(601, "customer", "Customer", R.string.lbl_customer),
    CUSTOMERGROUP(602, "customergroup", "CustomerGroup", R.string.lbl_customerGroup),
    USER(701, "user", "User", R.string.lbl_user),
    USERGROUP(702, "usergroup", "UserGroup", R.string.lbl_userGroup),
    L(703, "timerecordtask", "TimeRecordTask", R.string.lbl_timeRecordTask),
    CASHBOX(801, "cashbox", "Cashbox", R.string.lbl_cashbox),
    PRINTER(802, "printer", "Printer", R.string.lbl_printer),
    PAYMENTMETHOD(803, "paymentmethod", "PaymentMethod", R.string.lbl_paymentMethod),
    PAYMENTBOOKINGTEMPLATE(804, "paymentbookingtemplate", "PaymentBookingTemplate", R.string.lbl_payment),
    BASICSETTING(901, "basicsetting", "BasicSetting", R.string.lbl_basicSettings);

    /** The time recording task under the other names its callers use. */
    public static final EntityType TIMERECORDTASK = L;
    public static final EntityType TIME_RECORDING_TASK = L;
    public static final EntityType TIME_RECORD_TASK = L;
    public static final EntityType TASK = L;

    public final int code;
    public final int typeId;
    public final int id;
    public final String key;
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
