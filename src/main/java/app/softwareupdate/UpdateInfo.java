/*
 * Plain holder for an update's version name and version code.
 */
package app.softwareupdate;

public final class UpdateInfo {
    public String versionName;
    public int versionCode;
}
