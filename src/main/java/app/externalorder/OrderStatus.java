package app.externalorder;

/** The status of an external order. */
public enum OrderStatus
{
    /** The unconfirmed order status. */
    UNCONFIRMED("UNCF"),

    /** The confirmed order status. */
    CONFIRMED("CNFD"),

    /** The canceled order status. */
    CANCELED("CANC"),

    /** The preparing order status. */
    PREPARING("PREP"),

    /** The ready order status. */
    READY("REDY"),

    /** The in-delivery order status. */
    IN_DELIVERY("INDV"),

    /** The delivered order status. */
    DELIVERED("DLDV"),

    /** The picked-up order status. */
    PICKED_UP("PKUP");


    /** The status as a four letter code. */
    public final String code;

    /** Initializes the enum constant.
     * @param code the status as a four letter code */
    OrderStatus(String code)
    {
        // Four-letter codes used on the Cashbox side. They are separate from the API state strings
        // in MergeportOrderProvider.STATUS_CODES.
        this.code=code;
    }
}
