/*
 * Progress stages published by AutomaticBackupTask, in the order it reaches them.
 */
package app.daldafen;

public enum DaldaFenStep {
    UPDATE_NUMBER_RANGE,
    SAVE_DB,
    EXPORT_BACKUP,
    DONE
}
