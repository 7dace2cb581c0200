/*
 * Builds one shared SoftwareUpdateManager when the class loads. It is enabled, has priority 0 and
 * has no listener, deadline, extra flag or important flag.
 */
package app.softwareupdate;

public abstract class SoftwareUpdateDefaults {
    public static final SoftwareUpdateManager DEFAULT_CONFIG;

    static {
        SoftwareUpdateManager softwareUpdateManager = new SoftwareUpdateManager();
        softwareUpdateManager.listener = null;
        softwareUpdateManager.enabled = true;
        softwareUpdateManager.appName = "";
        softwareUpdateManager.priority = 0;
        softwareUpdateManager.hasDeadline = false;
        softwareUpdateManager.hasExtra = false;
        softwareUpdateManager.important = false;
        softwareUpdateManager.deadline = null;
        softwareUpdateManager.extraNote = "";
        // Its fields are public and mutable, so a change made through DEFAULT_CONFIG is seen by
        // every user of it.
        DEFAULT_CONFIG = softwareUpdateManager;
    }
}
