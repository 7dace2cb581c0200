package eu.elnerex.mapi.core.api.response;

/** Whether the terminal's shift (the period its transaction overview covers) is open or closed. */
public enum TransactionOverviewStatus {
    OPEN,
    CLOSED
}
