/*
 * Builds printer markup for a time-records report: a title block, a bold two-line column header,
 * each report row as a two-line entry, group titles and per-group sum lines between the entries,
 * two report-wide totals and a footer. print reads the report from the print data. It uses the
 * narrow helpers when the paper is under 40 characters wide and the wide helpers otherwise, then
 * passes the finished string through the inherited variable replacement. All helpers append to one
 * StringBuilder in call order, so the header is written before the first entry, and a group's
 * summary line is written only when the next group starts or after the loop ends. Column positions
 * come from chained alignColumns calls whose target widths are fixed offsets from the paper width.
 */
package com.brideto.cashbox.model.printforms;

import com.pepperm.cashbox.demo.R;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrintDataKey;

import app.cashbox.data.Printer2;
import app.helper.DbUtility;
import format.ColumnFormatter;
import app.report.timerecords.ReportColumn;
import app.report.timerecords.ReportColumn2;
import app.report.timerecords.ReportGroup;
import app.report.timerecords.ReportRow;
import app.report.timerecords.TimeRecordsReport;
import app.settings3.SettingKey;
import time.Clock;
import time.DateTime;
import time.DateTimeValue;
import dateformat.DateFormatter;
import app.files2.Utility;

import java.util.Locale;

public final class PrintForm_ReportingTimeRecords extends PrintForm {
    /**
     * Passed as the right-hand column next to an empty left column, so it draws a rule on its own
     * line above each group's sums.
     */
    private static final String SUM_LINE = "__________________";

    /**
     * Renders one row's span as start, a dash, end and then the duration in parentheses. For
     * example, a row from 22:00 to midnight becomes "22:00-24:00 (d)", where d is what
     * formatPeriodShort returns for the row's duration.
     */
    private static String intervalString(final ReportRow reportRow) {
        String result;
        DateTime start = reportRow.getLocalStart();
        DateFormatter timeFormatter = Utility.timeFormatter;
        String startString = start.toString(timeFormatter);
        // The start comes from getLocalStart, while the end is shifted into the row's own
        // endTimeZone, so the two ends can be shown in different zones.
        String endString = reportRow.endTime.withClock(reportRow.endTimeZone).toString(timeFormatter);
        // an interval ending at midnight is shown as 24:00
        if ("00:00".equals(endString)) {
            endString = "24:00";
        }
        String periodString = Utility.formatPeriodShort(reportRow.duration);
        Clock clock = Clock.getDefault();
        // show the time zone names when they differ from the default one
        if (!reportRow.timeZone.equals(clock)) {
            // Only the start zone is compared with the default, but when it differs, both ends get
            // a zone suffix, each looked up at its own instant.
            startString += "(" + reportRow.timeZone.getShortName(reportRow.startTime.millis, null) + ")";
            endString += "(" + reportRow.endTimeZone.getShortName(reportRow.endTime.millis, null) + ")";
        }
        // The zone suffixes are added before joining, so they sit directly after each time and
        // inside the dash-separated span.
        result = startString + "-" + endString;
        result += " (" + periodString + ")";
        return result;
    }

    /**
     * A plain formatted date for the narrow layout; wideDateString builds a longer form through a
     * template.
     */
    private static String narrowDateString(final DateTime dateTime) {
        return Utility.formatDate(dateTime, Utility.dateFormatter, false);
    }

    /**
     * Appends one row as two text lines plus an empty line. Each line is built left to right by
     * chained alignColumns calls, each placing one more value against a wider target width. For
     * USER, DATE and TASK, the row leaves out the value that print already shows as the group
     * title. Any other column setting, CASHBOX included, prints user, date, interval and task.
     */
    private static void printNarrowEntry(final StringBuilder builder, final TimeRecordsReport report,
                                         final ReportRow reportRow, final int printerCharWidth) {
        // With a 32-character printer these are 23 and 13: the day sum is fitted within the first
        // 23 characters, and the month balance fills out to 32.
        int firstLineLeftTextWidth = printerCharWidth - 9;
        int firstLineRightTextWidth = printerCharWidth - 19;
        String leftText;
        String rightText;
        // The branch chosen here must match the one in printNarrowHeader, which uses the same
        // offsets, so that each label sits over its value.
        if (report.columns == ReportColumn2.USER) {
            leftText = ColumnFormatter.alignColumns(narrowDateString(reportRow.getLocalStart()), " " + intervalString(reportRow),
                    printerCharWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.task.name),
                    " " + timeString(reportRow.daySum), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.monthBalance), printerCharWidth, 1,
                    true, false);
        } else if (report.columns == ReportColumn2.DATE) {
            leftText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.getUserName()),
                    " " + intervalString(reportRow), printerCharWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.task.name),
                    " " + timeString(reportRow.daySum), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.monthBalance), printerCharWidth, 1,
                    true, false);
        } else if (report.columns == ReportColumn2.TASK) {
            leftText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.getUserName()),
                    " " + intervalString(reportRow), printerCharWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(narrowDateString(reportRow.getLocalStart()),
                    " " + timeString(reportRow.daySum), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.monthBalance), printerCharWidth, 1,
                    true, false);
        } else {
            // Without a grouping column, the first line carries three values: user and date are
            // fitted within firstLineRightTextWidth, then the interval extends to the full width.
            leftText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.getUserName()),
                    " " + narrowDateString(reportRow.getLocalStart()), firstLineRightTextWidth, 1, true, false);
            leftText = ColumnFormatter.alignColumns(leftText, " " + intervalString(reportRow), printerCharWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.task.name),
                    " " + timeString(reportRow.daySum), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.monthBalance), printerCharWidth, 1,
                    true, false);
        }

        builder.append(leftText);
        builder.append("<br>");

        builder.append(rightText);
        builder.append("<br>");

        // The extra break leaves a blank line between entries.
        builder.append("<br>");
    }

    /**
     * Writes the bold two-line column header for printNarrowEntry, branch for branch, with
     * localized labels in place of row values. The same report.columns test picks the labels, so a
     * column changed in one method needs the same change in the other.
     */
    private static void printNarrowHeader(final StringBuilder builder, final TimeRecordsReport report, final int printerCharWidth) {
        int firstLineLeftTextWidth = printerCharWidth - 9;
        int firstLineRightTextWidth = printerCharWidth - 19;
        String leftText;
        String rightText;
        if (report.columns == ReportColumn2.USER) {
            leftText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_date),
                    DbUtility.getString(DbUtility.context, R.string.lbl_timeInterval), printerCharWidth, 1, true, false);

            rightText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_timeRecordTask),
                    DbUtility.getString(DbUtility.context, R.string.lbl_dayCounterShort), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_valueTotalShort),
                    printerCharWidth, 1, true, false);
        } else if (report.columns == ReportColumn2.DATE) {
            leftText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_user),
                    DbUtility.getString(DbUtility.context, R.string.lbl_timeInterval), printerCharWidth, 1, true, false);

            rightText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_timeRecordTask),
                    DbUtility.getString(DbUtility.context, R.string.lbl_dayCounterShort), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_valueTotalShort),
                    printerCharWidth, 1, true, false);
        } else if (report.columns == ReportColumn2.TASK) {
            leftText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_user),
                    DbUtility.getString(DbUtility.context, R.string.lbl_timeInterval), printerCharWidth, 1, true, false);

            rightText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_date),
                    DbUtility.getString(DbUtility.context, R.string.lbl_dayCounterShort), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_valueTotalShort),
                    printerCharWidth, 1, true, false);
        } else {
            // Four labels over two lines: user and date share the 19-character offset stop before
            // the interval, mirroring the entry's default branch.
            leftText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_user),
                    DbUtility.getString(DbUtility.context, R.string.lbl_date), firstLineRightTextWidth, 1, true, false);
            leftText = ColumnFormatter.alignColumns(leftText, DbUtility.getString(DbUtility.context, R.string.lbl_timeInterval),
                    printerCharWidth, 1, true, false);

            rightText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_timeRecordTask),
                    DbUtility.getString(DbUtility.context, R.string.lbl_dayCounterShort), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_valueTotalShort),
                    printerCharWidth, 1, true, false);
        }

        // The bold tag wraps both header lines and is closed only after the second break.
        builder.append("<bold>");
        builder.append(leftText);
        builder.append("<br>");
        builder.append(rightText);
        builder.append("<br>");
        builder.append("</bold>");
    }

    /**
     * Closes a group: a rule line, then one line with two period values as its two right-hand
     * columns. The first is fitted within firstLineLeftTextWidth and the second fills out to
     * printerCharWidth. print passes the group's groupDuration and groupTotal, in that order, with
     * printerCharWidth - 10 as the first stop.
     */
    private static void printSummaryLine(final StringBuilder builder, final int printerCharWidth, final int firstLineLeftTextWidth,
                                         final vb.k_2 overtimeBalancePeriod,
                                         final vb.k_2 currentTimeRecordPeriod) {


        builder.append(ColumnFormatter.alignColumns("", SUM_LINE, printerCharWidth, 1, true, false));
        builder.append("<br>");

        // An empty left column puts the first sum at the right of its stop, so nothing is printed
        // under the name and interval columns.
        String leftText = ColumnFormatter.alignColumns("", " " + timeString(overtimeBalancePeriod), firstLineLeftTextWidth, 1,
                true, false);
        leftText = ColumnFormatter.alignColumns(leftText, " " + timeString(currentTimeRecordPeriod), printerCharWidth, 1, true,
                false);

        builder.append(leftText);
        builder.append("<br>");
    }

    /**
     * Wide-paper version of printNarrowEntry: still two lines and a blank one, but with room for
     * the cashbox name. For USER and DATE, line one is a label plus the interval, and line two
     * holds cashbox, task, day sum and balance. For TASK, CASHBOX and any other setting, line one
     * gathers the names and the date, and line two starts with the interval. With 48 characters,
     * the stops are 39, 33, 29 and 19.
     */
    private static void printWideEntry(final StringBuilder builder, final TimeRecordsReport report, final ReportRow reportRow, final int printerCharWidth) {
        int firstLineLeftTextWidth = printerCharWidth - 9;
        int firstLineRightTextWidth = printerCharWidth - 15;
        int secondLineLeftTextWidth = printerCharWidth - 19;
        int secondLineMiddleTextWidth = printerCharWidth - 29;
        String leftText;
        String rightText;
        if (report.columns == ReportColumn2.USER) {
            leftText = ColumnFormatter.alignColumns(wideDateString(reportRow.getLocalStart()), " " + intervalString(reportRow),
                    printerCharWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.cashboxName),
                    Utility.toPrintableText(reportRow.task.name), firstLineRightTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.daySum), firstLineLeftTextWidth, 1,
                    true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.monthBalance), printerCharWidth, 1,
                    true, false);
        } else if (report.columns == ReportColumn2.DATE) {
            leftText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.getUserName()),
                    " " + intervalString(reportRow), printerCharWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.cashboxName),
                    Utility.toPrintableText(reportRow.task.name), firstLineRightTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.daySum), firstLineLeftTextWidth, 1,
                    true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.monthBalance), printerCharWidth, 1,
                    true, false);
        } else if (report.columns == ReportColumn2.TASK) {
            // For TASK, the task name is the group title, so line one shows cashbox and user
            // before the date.
            leftText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.cashboxName),
                    Utility.toPrintableText(reportRow.getUserName()), secondLineLeftTextWidth, 1, true, false);
            leftText = ColumnFormatter.alignColumns(leftText, " " + wideDateString(reportRow.getLocalStart()), printerCharWidth, 1,
                    true, false);
            rightText = ColumnFormatter.alignColumns(intervalString(reportRow), " " + timeString(reportRow.daySum),
                    firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.monthBalance), printerCharWidth, 1,
                    true, false);
        } else if (report.columns == ReportColumn2.CASHBOX) {
            // For CASHBOX, the cashbox is the group title, so line one shows user and task
            // instead.
            leftText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.getUserName()),
                    Utility.toPrintableText(reportRow.task.name), secondLineLeftTextWidth, 1, true, false);
            leftText = ColumnFormatter.alignColumns(leftText, " " + wideDateString(reportRow.getLocalStart()), printerCharWidth, 1,
                    true, false);
            rightText = ColumnFormatter.alignColumns(intervalString(reportRow), " " + timeString(reportRow.daySum),
                    firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.monthBalance), printerCharWidth, 1,
                    true, false);
        } else {
            // The fallback branch chains four values on line one, with stops at width-29 and
            // width-19 before the date fills the rest.
            leftText = ColumnFormatter.alignColumns(Utility.toPrintableText(reportRow.cashboxName),
                    Utility.toPrintableText(reportRow.getUserName()), secondLineMiddleTextWidth, 1, true, false);
            leftText = ColumnFormatter.alignColumns(leftText, Utility.toPrintableText(reportRow.task.name),
                    secondLineLeftTextWidth, 1, true, false);
            leftText = ColumnFormatter.alignColumns(leftText, " " + wideDateString(reportRow.getLocalStart()), printerCharWidth, 1,
                    true, false);
            rightText = ColumnFormatter.alignColumns(intervalString(reportRow), " " + timeString(reportRow.daySum),
                    firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, " " + timeString(reportRow.monthBalance), printerCharWidth, 1,
                    true, false);
        }

        builder.append(leftText);
        builder.append("<br>");

        builder.append(rightText);
        builder.append("<br>");

        builder.append("<br>");
    }

    /**
     * Bold two-line header for printWideEntry, chosen by the same report.columns branches and
     * built with the same chaining. Its stops lie 9, 15, 18 and 33 characters before the line end.
     */
    private static void printWideHeader(final StringBuilder builder, final TimeRecordsReport report, final int printerCharWidth) {
        int firstLineLeftTextWidth = printerCharWidth - 9;
        int firstLineRightTextWidth = printerCharWidth - 15;
        int secondLineLeftTextWidth = printerCharWidth - 18;
        int secondLineMiddleTextWidth = printerCharWidth - 33;
        String leftText;
        String rightText;
        if (report.columns == ReportColumn2.USER) {
            leftText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_date),
                    DbUtility.getString(DbUtility.context, R.string.lbl_timeInterval), printerCharWidth, 1, true, false);

            rightText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_cashbox),
                    DbUtility.getString(DbUtility.context, R.string.lbl_timeRecordTask), firstLineRightTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_dayCounterShort),
                    firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_valueTotalShort),
                    printerCharWidth, 1, true, false);
        } else if (report.columns == ReportColumn2.DATE) {
            leftText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_user),
                    DbUtility.getString(DbUtility.context, R.string.lbl_timeInterval), printerCharWidth, 1, true, false);

            rightText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_cashbox),
                    DbUtility.getString(DbUtility.context, R.string.lbl_timeRecordTask), firstLineRightTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_dayCounterShort),
                    firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_valueTotalShort),
                    printerCharWidth, 1, true, false);
        } else if (report.columns == ReportColumn2.TASK) {
            leftText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_cashbox),
                    DbUtility.getString(DbUtility.context, R.string.lbl_user), secondLineLeftTextWidth, 1, true, false);
            leftText = ColumnFormatter.alignColumns(leftText, DbUtility.getString(DbUtility.context, R.string.lbl_date),
                    printerCharWidth, 1, true, false);

            rightText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_timeInterval),
                    DbUtility.getString(DbUtility.context, R.string.lbl_dayCounterShort), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_valueTotalShort),
                    printerCharWidth, 1, true, false);
        } else if (report.columns == ReportColumn2.CASHBOX) {
            leftText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_user),
                    DbUtility.getString(DbUtility.context, R.string.lbl_timeRecordTask), secondLineLeftTextWidth, 1, true, false);
            leftText = ColumnFormatter.alignColumns(leftText, DbUtility.getString(DbUtility.context, R.string.lbl_date),
                    printerCharWidth, 1, true, false);

            rightText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_timeInterval),
                    DbUtility.getString(DbUtility.context, R.string.lbl_dayCounterShort), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_valueTotalShort),
                    printerCharWidth, 1, true, false);
        } else {
            leftText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_cashbox),
                    DbUtility.getString(DbUtility.context, R.string.lbl_user), secondLineMiddleTextWidth, 1, true, false);
            leftText = ColumnFormatter.alignColumns(leftText, DbUtility.getString(DbUtility.context, R.string.lbl_timeRecordTask),
                    secondLineLeftTextWidth, 1, true, false);
            leftText = ColumnFormatter.alignColumns(leftText, DbUtility.getString(DbUtility.context, R.string.lbl_date),
                    printerCharWidth, 1, true, false);

            rightText = ColumnFormatter.alignColumns(DbUtility.getString(DbUtility.context, R.string.lbl_timeInterval),
                    DbUtility.getString(DbUtility.context, R.string.lbl_dayCounterShort), firstLineLeftTextWidth, 1, true, false);
            rightText = ColumnFormatter.alignColumns(rightText, DbUtility.getString(DbUtility.context, R.string.lbl_valueTotalShort),
                    printerCharWidth, 1, true, false);
        }

        // As in the narrow header, one bold span covers both label lines.
        builder.append("<bold>");
        builder.append(leftText);
        builder.append("<br>");
        builder.append(rightText);
        builder.append("<br>");
        builder.append("</bold>");
    }

    /**
     * Single formatting point for day sums, balances, group sums and the two totals; the duration
     * inside intervalString calls formatPeriodShort directly instead.
     */
    private static String timeString(final vb.k_2 period) {
        return Utility.formatPeriodShort(period);
    }

    /**
     * Fills the localized template txt_timeRecordDateTemplateShort. $1 becomes the day of month,
     * $2 the short month name in the default locale, and $3 the plain formatted date, so the
     * template decides which parts appear and in what order. For the 5th with a month text of
     * "Mar.", the values are "5", "Mar" and the formatted date.
     */
    private static String wideDateString(final DateTime dateTime) {
        String monthStr = dateTime.monthOfYear().getAsShortText(Locale.getDefault());
        // drop the trailing dot of abbreviated month names
        if (monthStr.endsWith(".")) {
            monthStr = monthStr.substring(0, monthStr.length() - 1);
        }
        return DbUtility.getString(DbUtility.context, R.string.txt_timeRecordDateTemplateShort)
                .replace("$1", Integer.toString(dateTime.getDayOfMonth())).replace("$2",
                monthStr).replace("$3", Utility.formatDate(dateTime, Utility.dateFormatter, false));
    }


    /**
     * Returns an empty string when the print data holds no TimeRecordsReport under OBJECT_REPORT,
     * null included. Otherwise it returns the complete markup after variable replacement.
     */
    @Override
    public String print(final Printer2 printer2, final ByteArrayMap printData, final String data) {
        Object printObject = printData.get(PrintDataKey.OBJECT_REPORT);
        if (!(printObject instanceof TimeRecordsReport)) {
            return "";
        }
        TimeRecordsReport report = (TimeRecordsReport) printObject;
        ReportColumn columns = report.columns;
        // paperWidth serves as the line length in characters for all column arithmetic in the
        // helpers.
        final int printerCharWidth = printer2.paperWidth;
        // Used only as the stop for the first group sum in printSummaryLine.
        final int firstLineWidth = printerCharWidth - 10;
        final StringBuilder builder = new StringBuilder();
        // The $Logo$, $HeaderText$, $CurrentDateTime$, $ReportFilter$ and $FooterText$ tokens stay
        // in the markup as written and reach replaceVariables along with the printer and print
        // data.
        builder.append("<center><opt>$Logo$<br></opt><opt>$HeaderText$<br></opt></center><br><bold><center><size22>");
        builder.append(DbUtility.getString(DbUtility.context, R.string.lbl_timeRecord));
        builder.append("</size22><br><br>");
        builder.append(DbUtility.getString(DbUtility.context, R.string.lbl_printed));
        builder.append(" $CurrentDateTime$<br>");
        builder.append(DbUtility.getString(DbUtility.context, R.string.lbl_on));
        builder.append(" ");
        builder.append(SettingKey.CASHBOX_NAME.getValue());
        builder.append("<br></center></bold><br><opt><bold>");
        builder.append(DbUtility.getString(DbUtility.context, R.string.lbl_selectionCriteria));
        builder.append("</bold><br>$ReportFilter$<br></opt><hr>");


        // The same under-40 test is repeated where entries are written, keeping the header and
        // entries in one layout.
        if (printerCharWidth < 40) {
            printNarrowHeader(builder, report, printerCharWidth);
        } else {
            printWideHeader(builder, report, printerCharWidth);
        }
        // groups is read at the same index as rows, so it needs at least one entry per row. A null
        // entry continues the current group, and a non-null one starts a new group at that row.
        int reportGroupsListIndex = 0;
        ReportGroup lastGroup = null;
        for (ReportRow reportRow : (java.util.List<ReportRow>) report.rows) {
            ReportGroup group = (ReportGroup) report.groups.get(reportGroupsListIndex);
            reportGroupsListIndex++;
            // a new group closes the previous one with its sums and prints its own title
            if (group != null) {
                DateTime groupDate = group.groupStart;
                String groupCashboxName = group.groupTitle;
                String groupTaskName = group.groupLabel;
                String groupUserName = group.groupKey;

                // The previous group's sums are written before the new title, so each summary
                // follows its own rows; nothing is written before the first group.
                if (lastGroup != null) {
                    printSummaryLine(builder, printerCharWidth, firstLineWidth, lastGroup.groupDuration, lastGroup.groupTotal);
                }
                // The title comes from the group field that matches report.columns: groupKey for
                // USER, groupStart in the default clock for DATE, groupLabel for TASK and
                // groupTitle for CASHBOX. Other settings and null fields print no title, though
                // lastGroup still moves on.
                if (columns == ReportColumn2.USER) {
                    if (groupUserName != null) {
                        builder.append("<br>");
                        builder.append("<size21>");
                        builder.append(groupUserName);
                        builder.append("</size21>");
                        builder.append("<br>");
                    }
                } else if (columns == ReportColumn2.DATE) {
                    DateTime localDate = groupDate == null ? null : groupDate.withClock(Clock.getDefault());
                    if (localDate != null) {
                        builder.append("<br>");
                        builder.append("<size21>");
                        builder.append(wideDateString(groupDate == null ? null : groupDate.withClock(Clock.getDefault())));
                        builder.append("</size21>");
                        builder.append("<br>");
                    }
                } else if (columns == ReportColumn2.TASK) {
                    if (groupTaskName != null) {
                        builder.append("<br>");
                        builder.append("<size21>");
                        builder.append(groupTaskName);
                        builder.append("</size21>");
                        builder.append("<br>");
                    }
                } else if (columns == ReportColumn2.CASHBOX && groupCashboxName != null) {
                    builder.append("<br>");
                    builder.append("<size21>");
                    builder.append(groupCashboxName);
                    builder.append("</size21>");
                    builder.append("<br>");
                }
                // Holds the group whose sums are due when the next group starts or when the loop
                // ends.
                lastGroup = group;
            }
            // Every row is printed, whether or not it opened a group.
            if (printerCharWidth < 40) {
                printNarrowEntry(builder, report, reportRow, printerCharWidth);
            } else {
                printWideEntry(builder, report, reportRow, printerCharWidth);
            }
        }
        // Closes the final group; if no row ever started a group, no summary line appears anywhere
        // in the report.
        if (lastGroup != null) {
            printSummaryLine(builder, printerCharWidth, firstLineWidth, lastGroup.groupDuration, lastGroup.groupTotal);
        }
        builder.append("<br>");

        // Report-wide totals follow: chargeableDuration under lbl_totalCounter and pauseDuration
        // under lbl_totalNonWorkTime, each on one size21 line with the value placed as the right
        // column.
        String leftText = DbUtility.getString(DbUtility.context, R.string.lbl_totalCounter);
        String rightText = " " + timeString(report.chargeableDuration);
        builder.append("<size21>");
        builder.append(ColumnFormatter.alignColumns(leftText, rightText, printerCharWidth, 1, true, false));
        builder.append("</size21>");
        builder.append("<br>");

        leftText = DbUtility.getString(DbUtility.context, R.string.lbl_totalNonWorkTime);
        rightText = " " + timeString(report.pauseDuration);
        builder.append("<size21>");
        builder.append(ColumnFormatter.alignColumns(leftText, rightText, printerCharWidth, 1, true, false));
        builder.append("</size21>");
        builder.append("<br>");

        builder.append("<hr>");
        builder.append("<center>");
        builder.append("<opt>");
        builder.append("$FooterText$");
        builder.append("<br>");
        builder.append("</opt>");
        builder.append("</center>");
        builder.append("<br>");
        builder.append("<cut>");

        // The substitution state is initialised, then the whole markup is handed to
        // replaceVariables, whose result is what print returns.
        replaceVariablesInit();
        return replaceVariables(printer2, printData, builder.toString());
    }


}
