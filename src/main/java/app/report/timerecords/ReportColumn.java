package app.report.timerecords;

/**
 * The column set of a report; each report kind has an enum of its columns implementing this
 * type.
 */
public interface ReportColumn {
}
