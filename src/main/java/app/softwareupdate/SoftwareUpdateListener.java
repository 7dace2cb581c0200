/*
 * Callbacks through which the update flow reports that an update was accepted, declined or
 * finished.
 */
package app.softwareupdate;

public interface SoftwareUpdateListener {

    void onUpdateAccepted();

    void onUpdateDeclined();

    void onUpdateFinished();
}
