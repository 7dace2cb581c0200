/*
 * Named reporting periods that turn the current clock into a ReceiptFilter of start and end times
 * and format those ranges as labels. getInterval first truncates the current time to the whole
 * hour. For most periods it then moves the start to the business-day shift hour from settings, so
 * a day runs from shift hour to shift hour. LAST_DAYS and INDIVIDUAL take their parameter from the
 * mutable value field, which setRange fills for INDIVIDUAL. Both label methods call getInterval
 * afresh and pick a format from the resulting span. value lives on the enum constant itself, so it
 * is state shared by every caller.
 */
package app.async;

import com.pepperm.cashbox.demo.R;

import text.util.StringUtils;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.DaldaFen;
import app.settings3.SettingKey;
import logging.ExceptionLogger;
import time.DateTime;
import app.time.Period;
import app.time.ReceiptFilter;

public enum DateIntervalEnum {
    TODAY(R.string.lbl_dateToday),
    YESTERDAY(R.string.lbl_dateYesterday),
    THIS_WEEK(R.string.lbl_dateThisWeek),
    LAST_WEEK(R.string.lbl_dateLastWeek),
    THIS_MONTH(R.string.lbl_dateThisMonth),
    LAST_MONTH(R.string.lbl_dateLastMonth),
    THIS_YEAR(R.string.lbl_dateThisYear),
    LAST_YEAR(R.string.lbl_dateLastYear),
    LAST_CLOSING(R.string.lbl_dateLastClosing),
    ALL(R.string.lbl_dateAll),
    LAST_DAYS(R.string.lbl_dateLastDays),
    INDIVIDUAL(R.string.lbl_dateIndividual);

    public static final DateFormatter DATE_TIME_FORMAT = DateFormatFactory.ofPattern("dd.MM.yyyy (HH:mm)");
    public static final DateFormatter SHORT_DATE_TIME_FORMAT = DateFormatFactory.ofPattern("dd.MM. (HH:mm)");
    public static final DateFormatter ISO_DATE_TIME_FORMAT = DateFormatFactory.ofPattern("yyyy-MM-dd HH-mm");
    public static final DateFormatter DATE_FORMAT = DateFormatFactory.ofPattern("dd.MM.yyyy");
    public static final DateFormatter DAY_FORMAT = DateFormatFactory.ofPattern("dd.");
    public static final DateFormatter DAY_MONTH_FORMAT = DateFormatFactory.ofPattern("dd.MM.");
    public static final DateFormatter ISO_DATE_FORMAT = DateFormatFactory.ofPattern("yyyy-MM-dd");
    /**
     * Parameter for LAST_DAYS (a day count) or INDIVIDUAL ("start,end" timestamps). An empty
     * string means no parameter was given.
     */
    public String value = "";
    public final int labelResId;

    DateIntervalEnum(int labelResId) {
        this.labelResId = labelResId;
    }

    public final String getLabelText() {
        return getLabel();
    }

    public final String getLabel() {
        String label;
        if (this == LAST_DAYS) {
            // With no count set, the $1 placeholder is shown as "x".
            if (this.value.length() == 0) {
                label = DbUtility.resolveResourceString(DbUtility.resources, this.labelResId);
                return label.replace("$1", "x");
            } else {
                label = DbUtility.resolveResourceString(DbUtility.resources, this.labelResId);
                return label.replace("$1", this.value);
            }
        } else {
            return DbUtility.resolveResourceString(DbUtility.resources, this.labelResId);
        }
    }

    public final ReceiptFilter getInterval() {
        try {
            DateTime base = SystemClock2.getCurrentTime();
            // Zeroing milliseconds, seconds and minutes puts every boundary on a whole hour before
            // the shift hour is applied.
            base = base.withMillis(base.chronology.millisOfSecond().set(0, base.millis));
            base = base.withMillis(base.chronology.secondOfMinute().set(0, base.millis));
            base = base.withMillis(base.chronology.minuteOfHour().set(0, base.millis));

            DateTime start;
            if (this == TODAY) {
                // At 15:20 with a shift of 4, TODAY runs from 04:00 today to 04:00 tomorrow, and
                // YESTERDAY is the 24 hours ending at 04:00 today.
                start = Utility.setHourOfDay(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), base);
                return new ReceiptFilter(start, start.plusDays(1));
            } else if (this == YESTERDAY) {
                start = Utility.setHourOfDay(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), base);
                return new ReceiptFilter(start.minusDays(1), start);
            } else if (this == THIS_WEEK) {
                // Moves back to day 1 of the current week. The week start then gets the shift
                // hour, and the range spans one week from there.
                base = base.withMillis(base.chronology.dayOfWeek().set(1, base.millis));
                start = Utility.setHourOfDay(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), base);
                return new ReceiptFilter(start, start.withMillis(start.chronology.weeks().add(1, start.millis)));
            } else if (this == LAST_WEEK) {
                base = base.withMillis(base.chronology.dayOfWeek().set(1, base.millis));
                start = Utility.setHourOfDay(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), base);
                // Last week ends exactly where this week starts, so the two ranges meet without
                // overlap.
                return new ReceiptFilter(start.withMillis(start.chronology.weeks().subtract(1, start.millis)), start);
            } else if (this == THIS_MONTH) {
                base = base.withMillis(base.chronology.dayOfMonth().set(1, base.millis));
                start = Utility.setHourOfDay(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), base);
                return new ReceiptFilter(start, start.plusMonths(1));
            } else if (this == LAST_MONTH) {
                base = base.withMillis(base.chronology.dayOfMonth().set(1, base.millis));
                start = Utility.setHourOfDay(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), base);
                // Starts one month before the first of this month and ends at the start of this
                // month.
                return new ReceiptFilter(start.withMillis(start.chronology.months().subtract(1, start.millis)), start);
            } else if (this == THIS_YEAR) {
                base = base.withMillis(base.chronology.dayOfYear().set(1, base.millis));
                start = Utility.setHourOfDay(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), base);
                return new ReceiptFilter(start, start.withMillis(start.chronology.years().add(1, start.millis)));
            } else if (this == LAST_YEAR) {
                base = base.withMillis(base.chronology.dayOfYear().set(1, base.millis));
                start = Utility.setHourOfDay(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), base);
                return new ReceiptFilter(start.withMillis(start.chronology.years().subtract(1, start.millis)), start);
            } else if (this == ALL) {
                // ALL covers the whole long range, so no receipt is excluded by time.
                return new ReceiptFilter(Long.MIN_VALUE, Long.MAX_VALUE);
            } else if (this == LAST_DAYS) {
                start = Utility.setHourOfDay(SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue(), base);
                int days;
                // A missing or unparseable count falls back to 1, i.e. today only.
                if (this.value.length() > 0) {
                    try {
                        days = Integer.parseInt(this.value);
                    } catch (NumberFormatException ex) {
                        days = 1;
                    }
                } else {
                    days = 1;
                }

                if (days > 0) {
                    // The range covers the current business day plus days - 1 earlier ones. With
                    // days = 3 it starts two days before today's start and ends one day after it.
                    // A count of 0 or less falls through to today alone.
                    return new ReceiptFilter(start.minusDays(days - 1), start.plusDays(1));
                }

                return new ReceiptFilter(start, start.plusDays(1));
            } else if (this == LAST_CLOSING) {
                String[] columns = DaldaFen.columnNames;
                DaldaFen run = DaldaFen.findById(SettingKey.LAST_CLOSING_ID.getLongValue());
                // An id of -1 means no closing was found, so the range is treated like ALL.
                if (run.id == -1L) {
                    return new ReceiptFilter(Long.MIN_VALUE, Long.MAX_VALUE);
                }
                DateTime closingDay = run.currentDay;
                // Starts one millisecond after the recorded closing day time and stays open-ended.
                // The label methods subtract this millisecond again for display.
                return new ReceiptFilter(closingDay.withMillis(closingDay.chronology.millis().add(1, closingDay.millis)).millis, Long.MAX_VALUE);
            } else if (this == INDIVIDUAL) {
                if (this.value.length() > 0) {
                    // Splitting "a," yields only ["a"] and ",b" yields ["", "b"], so each part is
                    // checked for presence and length. A missing or unparseable start falls back
                    // to midnight today, and a missing or unparseable end to the next midnight.
                    String[] parts = this.value.split(String.valueOf(','));
                    if (parts[0].length() > 0) {
                        try {
                            start = CashboxDbHelper.timestampFormat.parseDateTime(parts[0]);
                        } catch (Exception ex) {
                            start = Utility.setHourOfDay(0, base);
                        }
                    } else {
                        start = Utility.setHourOfDay(0, base);
                    }

                    if (parts.length > 1 && parts[1].length() > 0) {
                        try {
                            // base is reused here to hold the end of the range.
                            base = CashboxDbHelper.timestampFormat.parseDateTime(parts[1]);
                        } catch (Exception ex) {
                            base = Utility.setHourOfDay(0, base).plusDays(1);
                        }
                    } else {
                        base = Utility.setHourOfDay(0, base).plusDays(1);
                    }

                    return new ReceiptFilter(start, base);
                } else {
                    start = Utility.setHourOfDay(0, base);
                    DateTime end = Utility.setHourOfDay(0, base).plusDays(1);
                    return new ReceiptFilter(start, end);
                }
            } else {
                // Any constant without a branch gets an empty zero-to-zero range.
                return new ReceiptFilter(0L, 0L);
            }
        } catch (Exception e) {
            // Any failure is logged and also yields the zero-to-zero range, so callers always
            // receive a filter.
            AppLogger.errorTagged("Speedy", "DateIntervalEnum.getInterval: failed with " + String.valueOf(e.getClass()) + " " + e.getMessage());
            e.printStackTrace();
            return new ReceiptFilter(0L, 0L);
        }
    }

    public final String getShortLabel() {
        ReceiptFilter interval = this.getInterval();
        DateTime start = interval.getStart();
        DateTime end = interval.getEnd();
        // ALL always yields an empty label. LAST_CLOSING yields "closing - now", or an empty label
        // when no closing exists.
        if (this != ALL) {
            if (this != LAST_CLOSING) {
                // Dates without times are shown only when there is no shift and both ends sit
                // exactly at midnight. Every other range shows times as well.
                if (SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue() == 0 && start.chronology.millisOfDay().get(start.millis) == 0
                        && end.chronology.millisOfDay().get(end.millis) == 0) {
                    // the end is exclusive, so the last shown day lies one millisecond before it
                    DateTime lastDay = end.withMillis(end.chronology.millis().subtract(1, end.millis));
                    long length = DBManager.subtractExact(interval.endMillis, interval.startMillis);
                    Period period;
                    if (length == 0L) {
                        period = Period.ZERO;
                    } else {
                        period = new Period(length);
                    }

                    // 86400000 ms = one day
                    if (period.millis / 86400000L <= 1L) {
                        return start.format(DATE_FORMAT);
                    }

                    StringBuilder builder;
                    // Drops what the start shares with the last day. The same month prints only
                    // the start's day, the same year prints day and month, and otherwise the full
                    // start date is printed before the full last date.
                    if (start.getYear() == lastDay.getYear()) {
                        if (start.getMonthOfYear() == lastDay.getMonthOfYear()) {
                            builder = new StringBuilder();
                            ExceptionLogger.appendFormatted(start, DAY_FORMAT, builder, " - ");
                        } else {
                            builder = new StringBuilder();
                            ExceptionLogger.appendFormatted(start, DAY_MONTH_FORMAT, builder, " - ");
                        }

                        return StringUtils.appendFormattedAndBuild(lastDay, DATE_FORMAT, builder);
                    }

                    builder = new StringBuilder();
                    ExceptionLogger.appendFormatted(start, DATE_FORMAT, builder, " - ");
                    return StringUtils.appendFormattedAndBuild(lastDay, DATE_FORMAT, builder);
                }

                StringBuilder builder;
                // This same-year test uses the exclusive end rather than lastDay. In the same year
                // the start omits its year, while the end is always printed in full.
                if (start.getYear() == end.getYear()) {
                    builder = new StringBuilder();
                    ExceptionLogger.appendFormatted(start, SHORT_DATE_TIME_FORMAT, builder, " - ");
                } else {
                    builder = new StringBuilder();
                    ExceptionLogger.appendFormatted(start, DATE_TIME_FORMAT, builder, " - ");
                }
                return StringUtils.appendFormattedAndBuild(end, DATE_TIME_FORMAT, builder);
            }

            if (start.millis != Long.MIN_VALUE) {
                StringBuilder builder = new StringBuilder();
                // Subtracting one millisecond undoes the offset added in getInterval, so the
                // actual closing time is shown, followed by the "now" label.
                ExceptionLogger.appendFormatted(start.minusMillis(1), DATE_TIME_FORMAT, builder, " - ");
                return ExceptionLogger.appendLabelAndBuild(DbUtility.resources, R.string.lbl_dateNow, builder);
            }
        }

        return "";
    }

    public final String getPeriodText() {
        return getLongLabel();
    }

    public final String getLongLabel() {
        ReceiptFilter interval = this.getInterval();
        DateTime start = interval.getStart();
        DateTime end = interval.getEnd();
        if (this == ALL) {
            return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dateAll);
        }
        if (this == LAST_CLOSING) {
            // A MIN_VALUE start means no closing was found, so this shows the same label as ALL.
            if (start.millis == Long.MIN_VALUE) {
                return DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dateAll);
            }
            StringBuilder builder = new StringBuilder();
            DateTime closingTime = start.minusMillis(1);
            DateFormatter format = Utility.fileDateMinutes;
            ExceptionLogger.appendFormatted(closingTime, format, builder, " ");
            // The closing range is open-ended, so the current time is printed as its end.
            return builder.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dateTo)).append(" ")
                    .append(SystemClock2.getCurrentTime().format(format)).toString();
        }
        if (SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue() == 0 && start.chronology.millisOfDay().get(start.millis) == 0
                && end.chronology.millisOfDay().get(end.millis) == 0) {
            DateTime lastDay = end.withMillis(end.chronology.millis().subtract(1, end.millis));
            long length = DBManager.subtractExact(interval.endMillis, interval.startMillis);
            Period period = length == 0L ? Period.ZERO : new Period(length);
            // As in getShortLabel, a single day prints only the start, here as an ISO date. Longer
            // date-only ranges print start and last day joined by the "to" label.
            if (period.millis / 86400000L <= 1L) {
                return start.format(ISO_DATE_FORMAT);
            }
            StringBuilder builder = new StringBuilder();
            ExceptionLogger.appendFormatted(start, ISO_DATE_FORMAT, builder, " ");
            ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_dateTo, builder, " ");
            return StringUtils.appendFormattedAndBuild(lastDay, ISO_DATE_FORMAT, builder);
        }
        // Ranges off midnight or with a shift print both ends with hours and minutes.
        StringBuilder builder = new StringBuilder();
        ExceptionLogger.appendFormatted(start, ISO_DATE_TIME_FORMAT, builder, " ");
        ExceptionLogger.appendLabel(DbUtility.resources, R.string.lbl_dateTo, builder, " ");
        return StringUtils.appendFormattedAndBuild(end, ISO_DATE_TIME_FORMAT, builder);
    }

    /**
     * Writes "start,end" in timestampFormat, the form the INDIVIDUAL branch of getInterval parses
     * back. It overwrites value on whichever constant it is called on.
     */
    public final void setRange(DateTime dateTime, DateTime dateTime2) {
        StringBuilder builder = new StringBuilder();
        DateFormatter format = CashboxDbHelper.timestampFormat;
        this.value = StringUtils.appendFormattedAndBuild(dateTime2,
                format,
                builder.append(Utility.formatDateTimeOrNull(dateTime, format, false)).append(','));
    }
}
