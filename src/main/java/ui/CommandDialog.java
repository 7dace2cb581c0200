package ui;

import app.database.DBManager;

/**
 * Stand-in: the default calendar system (a DBManager in its date-field role) that
 * AbstractConverter.getContext hands out. This build has no concrete DBManager calendar
 * (dates run on time.DateTimeCalendar), so asking for one fails plainly.
 */
public final class CommandDialog {

    private CommandDialog() {
    }

    public static DBManager getDbManager() {
        throw new UnsupportedOperationException("CommandDialog.getDbManager: no DBManager calendar in this build");
    }
}
