/*
 * Exports time records as two spreadsheet files, CSV or Excel, and answers every import request
 * with an error. The constructor reads every label string from resources once. format builds the
 * suggested file name from the interval and the CASHBOX_NAME setting. apply either shows a preview
 * text or runs the export: it queries a TimeRecordsReport, then writes writeHeaders and one
 * writeRow per report row into the main file. It also writes one user name per row into an
 * overview file, registers both files with the media store, and reports counts or the error
 * through state.
 */
package app.exchange;

import com.brideto.cashbox.view.eximport.ExImportActivity;
import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import app.async.DateIntervalEnum;
import app.files.ExcelSpreadsheetWriter;
import app.files.SpreadsheetWriter;
import app.files2.FileHelper;
import app.files2.Utility;
import app.group.User;
import app.log.AppLogger;
import app.report.timerecords.ReportColumn2;
import app.report.timerecords.ReportRow;
import app.report.timerecords.TimeRecordsReport;
import app.settings3.SettingKey;
import time.Clock;
import time.DateTime;
import logging.ExceptionLogger;
import text.util.StringUtils;
import androidx.emoji2.text.CsvSpreadsheetWriter;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;

public final class TimeRecordExport extends AbstractHolder
{
    /**
     * Held weakly so this holder does not keep the activity alive; apply reads it once and does
     * nothing when it has been cleared.
     */
    public final WeakReference<ExImportActivity> activityRef;
    public final String title;
    public final String notSupportedText;

    public final String fileNameLabel;

    /**
     * Column labels: writeHeaders uses them as header text and writeRow passes the same strings to
     * put, so a header and its cells must use the same field.
     */
    public final String cashBoxNameLabel;
    public final String userNameLabel;
    public final String weekLabel;
    public final String dayOfWeekLabel;
    public final String dateLabel;
    public final String dateFromLabel;
    public final String dateToLabel;
    public final String taskLabel;
    public final String intervalLabel;
    public final String dayCounterLabel;
    public final String monthCounterLabel;
    public final String totalCounterLabel;
    public final String isWorkTimeLabel;


    /**
     * Resolves every label from the activity's resources once, at construction, so the other
     * methods read plain fields.
     */
    public TimeRecordExport(ExImportActivity activity)
    {
        this.activityRef = new WeakReference<>(activity);

        this.title = activity.getString(R.string.lbl_timeRecording);
        this.notSupportedText = activity.getString(R.string.txt_importNotSupported);
        this.fileNameLabel = activity.getString(R.string.lbl_fileNameTimeRecords);

        this.cashBoxNameLabel = activity.getString(R.string.lbl_fieldValueCashBoxName);
        this.userNameLabel = activity.getString(R.string.lbl_fieldNameUserName);
        this.weekLabel = activity.getString(R.string.lbl_week);
        this.dayOfWeekLabel = activity.getString(R.string.lbl_dayOfWeek);
        this.dateLabel = activity.getString(R.string.lbl_date);
        this.dateFromLabel = activity.getString(R.string.lbl_dateFrom);
        this.dateToLabel = activity.getString(R.string.lbl_dateTo);
        this.taskLabel = activity.getString(R.string.lbl_timeRecordTask);
        this.intervalLabel = activity.getString(R.string.lbl_timeInterval);
        this.dayCounterLabel = activity.getString(R.string.lbl_dayCounter);
        this.monthCounterLabel = activity.getString(R.string.lbl_monthCounter);
        this.totalCounterLabel = activity.getString(R.string.lbl_totalCounter);
        this.isWorkTimeLabel = activity.getString(R.string.lbl_fieldNameTimeRecordIsWorkTime);
    }

    @Override
    public String getKey()
    {
        return title;
    }

    @Override
    public void update(String selection, int mimeType, boolean selectable)
    {
        // Every call, whatever its arguments, marks the state as an error and shows
        // notSupportedText.
        state.setError();
        state.setText(notSupportedText);
    }

    @Override
    public String format(int mimeType, DateIntervalEnum dateInterval)
    {
        // A null interval is treated as ALL, so the name always carries an interval label.
        if (dateInterval == null)
        {
            dateInterval = DateIntervalEnum.ALL;
        }

        // Name parts: file label, the interval's long label, then a trailing space before
        // ExceptionLogger.appendSetting is given the CASHBOX_NAME key with this builder.
        StringBuilder nameBuilder = new StringBuilder().append(fileNameLabel).append(" ").append(dateInterval.getLongLabel()).append(" ");
        String nameSuggestion = ExceptionLogger.appendSetting(SettingKey.CASHBOX_NAME, nameBuilder);

        // Type 1 gets .csv and type 2 gets .xlsx; any other type keeps the name without an
        // extension.
        if (mimeType == 1)
        {
            nameSuggestion = StringUtils.addSuffix(nameSuggestion, ".csv");
        }
        else if (mimeType == 2)
        {
            nameSuggestion = StringUtils.addSuffix(nameSuggestion, ".xlsx");
        }

        // Sanitizing comes last, after the suffix, because apply uses the result directly as a
        // file name.
        nameSuggestion = FileHelper.sanitizeFileName(nameSuggestion);

        return nameSuggestion;
    }

    @Override
    public void apply(String selection, int mimeType, DateIntervalEnum dateInterval, boolean selectable)
    {
        ExImportActivity activity = activityRef.get();
        // The state is reset before the early return, so an inactive holder shows an empty info
        // text instead of an old message.
        state.setInfo();
        state.setText("");

        if (!active || activity == null)
        {
            return;
        }

        // Users are listed before the branch because both the preview and the success text report
        // their count, and the overview file writes one row per user.
        ArrayList<User> users = User.listUsers(false);

        // Selectable mode only previews: $1 becomes the user count and $2 the main file name, and
        // no file is created.
        if (selectable)
        {
            state.setInfo();
            state.setText(activity.getString(R.string.txt_timeRecordExportPreview).replace("$1", Integer.toString(users.size())).replace("$2", format(mimeType, dateInterval)));
            return;
        }
        else
        {
            try
            {
                // Datensätze laden
                TimeRecordsReport report = new TimeRecordsReport(dateInterval, null, ReportColumn2.USER, 1, false, false);
                // The list reference is taken before queryData runs; it is iterated only after the
                // query, further down.
                ArrayList<ReportRow> rows = report.rows;
                report.queryData();

                // Both files go into the directory given by selection; append is false, so an
                // existing file of the same name is overwritten. The overview file's name is the
                // overview label, a space, then the main file name.
                File file = new File(selection + File.separator + format(mimeType, dateInterval));
                FileOutputStream outputStream = new FileOutputStream(file, false);

                File file2 = new File(selection + File.separator + activity.getString(R.string.lbl_overview) + " " + format(mimeType, dateInterval));
                FileOutputStream outputStream2 = new FileOutputStream(file2, false);

                SpreadsheetWriter eximportWriter1;
                SpreadsheetWriter eximportWriter2;

                // Type 1 writes CSV; every other type writes Excel, starting from the
                // excel_template raw resource.
                if (mimeType == 1)
                {
                    CsvSpreadsheetWriter csvWriter1 = new CsvSpreadsheetWriter(3);
                    eximportWriter1 = csvWriter1;
                    csvWriter1.openForWriting(null, outputStream);

                    CsvSpreadsheetWriter csvWriter2 = new CsvSpreadsheetWriter(3);
                    eximportWriter2 = csvWriter2;
                    csvWriter2.openForWriting(null, outputStream2);
                }
                else
                {
                    ExcelSpreadsheetWriter excelWriter1 = new ExcelSpreadsheetWriter();
                    eximportWriter1 = excelWriter1;
                    excelWriter1.openForWriting(activity.getResources().openRawResource(R.raw.excel_template), outputStream);

                    ExcelSpreadsheetWriter excelWriter2 = new ExcelSpreadsheetWriter();
                    eximportWriter2 = excelWriter2;
                    excelWriter2.openForWriting(activity.getResources().openRawResource(R.raw.excel_template), outputStream2);
                }

                // Überschriftenzeile für Export-Datei schreiben
                writeHeaders(eximportWriter1);

                // Übersichtsdatei: eine Zeile je Benutzer
                ArrayList<String> headers = new ArrayList<>();

                headers.add(userNameLabel);

                // The overview file has a single column, the user name.
                eximportWriter2.setHeaders(headers);

                // One row per listed user, whether or not that user has any time record in the
                // interval.
                for (User user : users)
                {
                    eximportWriter2.appendRow();
                    eximportWriter2.put(user.getName(), userNameLabel);
                }

                // One row in the main file per report row, in the report's order.
                for (ReportRow row : rows)
                {
                    writeRow(row, eximportWriter1);
                }

                // Export-Dateien abschließen
                eximportWriter2.writeToOutputStream();
                eximportWriter2.close();

                // The overview file is finished first, then the main file; media store
                // registration runs only after both succeed, so an exception leaves both files
                // unregistered.
                eximportWriter1.writeToOutputStream();
                eximportWriter1.close();
                FileHelper.updateFileInMediaStore(activity, file);
                FileHelper.updateFileInMediaStore(activity, file2);

                // $1 is the number of exported report rows, $2 the user count, $3 the main file
                // name.
                state.setInfo();
                state.setText(
                        activity.getString(R.string.txt_timeRecordExportSuccess)
                                .replace("$1", Integer.toString(rows.size()))
                                .replace("$2", Integer.toString(users.size()))
                                .replace("$3", format(mimeType, dateInterval))
                );
            }
            catch (Exception e)
            {
                // Any exception, including write errors, ends in an error state: the message is
                // shown when present, otherwise StringUtils.reportException writes into the state.
                AppLogger.warnException("TimeRecordExport.exportData: failed.", e);
                state.setError();

                String errorMsg = e.getMessage();
                if (errorMsg != null)
                {
                    state.setText(errorMsg);
                }
                else
                {
                    StringUtils.reportException(e, state);
                }
            }
        }
    }

    /**
     * Sets the thirteen header columns of the main file in their display order; writeRow fills
     * each one by the same label.
     */
    public void writeHeaders(SpreadsheetWriter exportFileWriter) throws IOException
    {
        ArrayList<String> headers = new ArrayList<>();

        headers.add(cashBoxNameLabel); // Kasse
        headers.add(userNameLabel); // Benutzer
        headers.add(weekLabel); // Woche
        headers.add(dayOfWeekLabel); // Wochentag
        headers.add(dateLabel); // Datum
        headers.add(dateFromLabel); // Von
        headers.add(dateToLabel); // Bis
        headers.add(taskLabel); // Aufgabe
        headers.add(intervalLabel); // Zeitintervall
        headers.add(dayCounterLabel); // Tageszähler
        headers.add(monthCounterLabel); // Monatszähler
        headers.add(totalCounterLabel); // Gesamtsaldo
        headers.add(isWorkTimeLabel); // IstArbeitszeit

        exportFileWriter.setHeaders(headers);
    }

    /**
     * The start comes from getLocalStart, the end is shifted into its own endTimeZone, and every
     * cell is keyed by a label from writeHeaders.
     */
    public void writeRow(ReportRow row, SpreadsheetWriter exportFileWriter) throws IOException
    {
        DateTime localStart = row.getLocalStart();
        DateTime localEnd = row.endTime.withZone(row.endTimeZone);

        // The start date formatted for the default locale, with every dot removed below, fills the
        // day of week column.
        String localDateSpecial = localStart.getDate().format(Locale.getDefault());

        exportFileWriter.appendRow();
        exportFileWriter.put(row.cashboxName, cashBoxNameLabel);
        exportFileWriter.put(row.getUserName(), userNameLabel);
        exportFileWriter.put(localStart.getWeek(), weekLabel);
        exportFileWriter.put(localStart.formatWith(Utility.dotDate), dateLabel);
        exportFileWriter.put(localDateSpecial.replace(".", ""), dayOfWeekLabel);

        // Times carry seconds, which the midnight comparison below relies on.
        String localStartTime = localStart.formatWith(Utility.timeSeconds);
        String localEndTime = localEnd.formatWith(Utility.timeSeconds);

        // Ende um Mitternacht als Tagesende darstellen
        if ("00:00:00".equals(localEndTime))
        {
            // An end exactly at midnight is shown as 24:00:00, so a record from 22:00:00 to
            // 00:00:00 reads 22:00:00 to 24:00:00 next to its start date.
            localEndTime = "24:00:00";
        }

        Clock startZone = row.timeZone;
        // When the start zone differs from the default clock, the zone text follows in
        // parentheses, giving time, space, then the zone in brackets; records in the default zone
        // stay bare times.
        if (!startZone.equals(Clock.getDefault()))
        {
            localStartTime = OpiChHelpers.appendTwoStrings(
                    StringUtils.concatToBuilder(localStartTime, " ("),
                    startZone.formatWithZone(localStart.zone, null),
                    ")");
        }

        Clock endZone = row.endTimeZone;
        // The end is checked on its own, so start and end can carry different zone suffixes or
        // only one of them.
        if (!endZone.equals(Clock.getDefault()))
        {
            localEndTime = OpiChHelpers.appendTwoStrings(
                    StringUtils.concatToBuilder(localEndTime, " ("),
                    endZone.formatWithZone(localEnd.zone, null),
                    ")");
        }

        exportFileWriter.put(localStartTime, dateFromLabel);
        exportFileWriter.put(localEndTime, dateToLabel);
        exportFileWriter.put(row.task.name, taskLabel);
        exportFileWriter.put(Utility.formatPeriodLong(row.duration), intervalLabel);

        // Day, month and total counters are filled only for work-time tasks; other tasks get empty
        // strings so those cells stay blank, while the yes/no column still states the flag.
        if (row.task.worktime)
        {
            exportFileWriter.put(Utility.formatPeriodLong(row.daySum), dayCounterLabel);
            exportFileWriter.put(Utility.formatPeriodLong(row.totalSum), monthCounterLabel);
            exportFileWriter.put(Utility.formatPeriodLong(row.monthBalance), totalCounterLabel);
        }
        else
        {
            exportFileWriter.put("", dayCounterLabel);
            exportFileWriter.put("", monthCounterLabel);
            exportFileWriter.put("", totalCounterLabel);
        }
        exportFileWriter.put(Utility.yesNoLabel(row.task.worktime), isWorkTimeLabel);
    }
}
