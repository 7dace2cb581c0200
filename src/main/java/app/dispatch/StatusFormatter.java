/*
 * Produces a status value for a CallbackStatistics object, with the kind chosen at construction
 * deciding what call returns. Kinds 0 and 1 return the statistics themselves, or a new task named
 * "exec" or "wait" when none were given. Kind 2 returns a JSON string of the statistics fields,
 * and any other kind returns a one-line description.
 */
package app.dispatch;

import app.helper.DbUtility;
import app.payment.OutputFormat;
import app.report.CommonHelper;
import app.tls.AbstractConverter;
import logging.ExceptionLogger;
import functions.Callable;
import support.types.BaseTask;

public final class StatusFormatter extends BaseTask implements Callable {
    public final int kind;
    public final CallbackStatistics stats;

    public StatusFormatter(CallbackStatistics stats, int kind) {
        this.kind = kind;
        this.stats = stats;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                CallbackStatistics stats = this.stats;
                return stats != null ? stats : DbUtility.createTask(ByteList.current, "exec", null, false);
            }
            case 1: {
                CallbackStatistics stats = this.stats;
                return stats != null ? stats : DbUtility.createTask(ByteList.current, "wait", null, false);
            }
            // The JSON writer is built on DbUtility.pool2 and filled by
            // CommonHelper.addStatsFields; build's result is then cast to String.
            case 2: {
                OutputFormat pool = DbUtility.pool2;
                FormatBuilder formatBuilder = new JsonWriter(pool, 2, 1);
                CommonHelper.addStatsFields(formatBuilder, this.stats, false);
                Object object = formatBuilder.build();
                return (String) object;
            }
            // Needs non-null stats. Example: inactive stats named "pay" with 2 warnings in 10
            // calls show as "pay*" with "2/10". The min, average, max and sum timings are joined
            // with <= separators, and a warning count above zero is passed as the final flag.
            default: {
                CallbackStatistics stats = this.stats;
                boolean active = stats.active;
                String name = stats.name;
                String name2 = true ^ active ? name.concat("*") : name;
                Object[] objArr = new Object[6];
                objArr[0] = stats.requestId;
                objArr[1] = stats.warnCount + "/" + stats.count;
                long j = stats.minMillis;
                double d = stats.avgMillis;
                long j2 = stats.maxMillis;
                long j3 = stats.sumMillis;
                StringBuilder sb = new StringBuilder();
                sb.append(j);
                sb.append("<=");
                sb.append(d);
                ExceptionLogger.appendSeparated(sb, "<=", j2, "<=");
                objArr[2] = sb.append(j3).toString();
                objArr[3] = stats.limit;
                objArr[4] = stats.threadsAlias;
                objArr[5] = stats.history;
                return AbstractConverter.describeObject(stats, name2, objArr, stats.warnCount > 0);
            }
        }
    }

    public StatusFormatter(CallbackStatistics stats, LoopHandler loop, int kind) {
        this.kind = kind;
        this.stats = stats;
    }
}
