/*
 * Progress stages the finalization task publishes; it reports PURGE_TSE after SEND_PDF_TO_SERVER.
 */
package app.daldafen;

public enum DaldaFenFinalizationStep
{
    FINALIZE_CLOSING_RUN,
    PRINT_CLOSING_RUN,
    PRINT_FINAL_PAYMENT,
    SEND_MAIL,
    PURGE_TSE,
    WRITE_CLOSING_RUN_ACCOUNTING,
    SEND_PDF_TO_SERVER,
    DONE,
}
