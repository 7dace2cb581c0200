package app.cashbox.dialog;

import java.util.ArrayList;

import app.async.DateIntervalEnum;

/**
 * What a closing-run collection or export works on: the closing runs shown in the overview and
 * the date interval they were selected for.
 */
public final class DaldaFenCollectionData {
    public ArrayList runs;
    public DateIntervalEnum dateInterval;
}
