/*
 * Common base of every report definition here, storing a final name, period, item collection,
 * ReportColumn, int and a fresh rows list. Subclasses supply the print form, three ids and whether
 * the report is period based.
 */
package app.report.timerecords;

import com.brideto.cashbox.model.printforms.PrintForm;

import app.async.DateIntervalEnum;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ReportDefinition {
    public final int type;
    public final Collection items;
    public final String name;
    public final DateIntervalEnum period;
    public final ArrayList rows;
    public final ReportColumn columns;

    public ReportDefinition(String name, DateIntervalEnum dateIntervalEnum, Collection collection, ReportColumn reportColumn, int colCount) {
        // Subclass fields such as coupons point at this same list.
        this.rows = new ArrayList();
        // Null name, period and collection become an empty string, THIS_WEEK and a new empty list,
        // so the getters never return null.
        this.name = name == null ? "" : name;
        this.period = dateIntervalEnum == null ? DateIntervalEnum.THIS_WEEK : dateIntervalEnum;
        this.items = collection == null ? new ArrayList() : collection;
        this.columns = reportColumn;
        // type keeps the colCount argument as given.
        this.type = colCount;
    }

    public final DateIntervalEnum getPeriod() {
        return this.period;
    }

    public final Collection getItems() {
        return this.items;
    }

    public final String getName() {
        return this.name;
    }

    public abstract int getFileNameResId();

    public abstract PrintForm createPrintForm();

    public abstract int getSubjectResId();

    public abstract int getMailTextResId();

    public abstract boolean isPeriodBased();
}
