package app.dispatch;

/**
 * The kind of a transaction job; LATEST selects the most recent job of any kind.
 */
public enum JobCategory {
    PURCHASE,
    REFUND,
    TRANSACTION_DETAIL,
    LATEST
}
