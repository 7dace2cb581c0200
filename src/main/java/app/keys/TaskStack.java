/*
 * Works on this app's tasks through ActivityManager. It lists them, moves an activity's task to
 * the back, and brings to the front the task whose top, base or original activity matches a
 * component. Each public method takes a caller label, str, which becomes the first argument of its
 * log messages. Outcomes are logged through a logger tagged "ap" that the constructor derives from
 * the context provider. getAppTasks turns a SecurityException into an empty list, moveToBack
 * catches every Exception, and bringToFront reports a miss by returning false.
 */
package app.keys;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Build;

import app.dispatch.AppContextProvider;
import app.dispatch3.ClockDispatcher;

import support.collections.Collections2;
import java.util.Collections;

import debug.Describer;

import logging.LogRecord2;
import logger.Logger2;

import support.types.ObjectUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class TaskStack {
    public final AppContextProvider context;
    public final Logger2 logger;

    public TaskStack(AppContextProvider appContextProvider) {
        this.context = appContextProvider;
        this.logger = appContextProvider.logger.withTag("ap");
    }

    /**
     * Builds a one-line description for logs. The id comes from taskId on API level 29 and later
     * and from persistentId before that. A null task gives the text "null", which is what
     * moveToBack logs when no task matched.
     */
    public static String describeTask(ActivityManager.AppTask appTask) {
        if (appTask == null) {
            return "null";
        }
        ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
        int id = Build.VERSION.SDK_INT >= 29 ? appTask.getTaskInfo().taskId : taskInfo.persistentId;
        ComponentName componentName = taskInfo.topActivity;
        ComponentName baseActivity = taskInfo.baseActivity;
        ComponentName componentName2 = taskInfo.origActivity;
        return "[id: " + id + "; top: " + componentName + "; base: " + baseActivity + "; orig: " + componentName2 + "]";
    }

    /**
     * A SecurityException from the system service is logged with str and replaced by an empty
     * list, so callers simply loop over nothing.
     */
    public final List getAppTasks(String str) {
        try {
            return ((ActivityManager) this.context.application.getSystemService("activity")).getAppTasks();
        } catch (SecurityException e) {
            this.logger.logException(6, e, "%s__cdb77f9a44cdf6e0a94d065304e3ae7452934766575ed00c457a9e1bf774c829__", str);
            return Collections.emptyList();
        }
    }

    /**
     * A finishing activity is only logged and left alone. Otherwise moveTaskToBack(true) moves the
     * task even when the activity is not its root. On success, the loop below finds the AppTask
     * with the same id only to describe it in the log. A false result is logged at level 5, and
     * any exception is logged at that level with the same message.
     */
    public final void moveToBack(Activity activity, String str) {
        Logger2 logger2 = this.logger;
        try {
            if (activity.isFinishing()) {
                logger2.log(5, "%s__cf6574d6c43d54efe8516b155fca3d3374e94561e03b7486a3504fea7566b7b54aae49d1f57bb523291e1025242dcff0__%s__25d894a16720952f1a404a4c94f4f265__%s",
                        str, "__b43efc4fbdfe6cc570f37398c92594a2__", activity);
                return;
            }
            if (activity.moveTaskToBack(true)) {
                int taskId = activity.getTaskId();
                ActivityManager.AppTask appTask = null;
                for (Object item : getAppTasks(str)) {
                    ActivityManager.AppTask appTask2 = (ActivityManager.AppTask) item;
                    ActivityManager.RecentTaskInfo taskInfo2 = appTask2.getTaskInfo();
                    if (taskInfo2 != null) {
                        // Before API 29 the id compared is persistentId; from 29 on it is taskId,
                        // matching how describeTask picks it.
                        boolean z = Build.VERSION.SDK_INT >= 29;
                        int i = taskInfo2.persistentId;
                        if (z) {
                            i = taskInfo2.taskId;
                        }
                        if (i == taskId) {
                            appTask = appTask2;
                            break;
                        }
                    }
                }
                logger2.log(3, "%s__959ea615501f353992e55699ef4df96dba26a9eb634b2d707915bbfc2dfdadf1__%s__25d894a16720952f1a404a4c94f4f265__%s__563119c54c4a0db34cf800bf9804b698__%s",
                        str, "__b43efc4fbdfe6cc570f37398c92594a2__", describeTask(appTask), activity);
                return;
            }
            logger2.log(5, "%s__18b25c8289f334733b0b59e7cfacc3694c99066c37a511abbf21d91389e22bdd__%s__25d894a16720952f1a404a4c94f4f265__%s",
                    str, "__b43efc4fbdfe6cc570f37398c92594a2__", activity);
        } catch (Exception e) {
            logger2.logException(5, e,
                    "%s__18b25c8289f334733b0b59e7cfacc3694c99066c37a511abbf21d91389e22bdd__%s__25d894a16720952f1a404a4c94f4f265__%s",
                    str, "__b43efc4fbdfe6cc570f37398c92594a2__", activity);
        }
    }

    /**
     * Picks the first task that has at least one activity and whose top, base or original activity
     * equals componentName, moves it to the front and returns true. With no match, or no class
     * name, it logs at level 5 and returns false.
     */
    public final boolean bringToFront(ComponentName componentName, String str) {
        ActivityManager.AppTask task = null;
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Iterator iterator = getAppTasks(str).iterator();
        while (true) {
            if (!iterator.hasNext()) {
                if (linkedHashMap.size() == 1) {
                    task = (ActivityManager.AppTask) Collections2.single(linkedHashMap.values());
                }
                break;
            }
            ActivityManager.AppTask appTask = (ActivityManager.AppTask) iterator.next();
            ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
            // A task with numActivities of 0 is skipped even if its recorded components match; the
            // base activity is read through ClockDispatcher.baseActivityOf.
            if (taskInfo != null && taskInfo.numActivities != 0 && (ObjectUtils.areEqual(taskInfo.topActivity, componentName) || ObjectUtils.areEqual(ClockDispatcher.baseActivityOf(taskInfo), componentName) || ObjectUtils.areEqual(taskInfo.origActivity, componentName))) {
                task = appTask;
                break;
            }
        }
        String className = componentName.getClassName();
        // When the component carries no class name, the chosen task's base activity supplies one,
        // so a match is still moved rather than refused.
        if (className == null && task != null) {
            ActivityManager.RecentTaskInfo taskInfo2 = task.getTaskInfo();
            if (taskInfo2 != null) {
                ComponentName baseActivity = ClockDispatcher.baseActivityOf(taskInfo2);
                className = baseActivity != null ? baseActivity.getClassName() : null;
            }
        }
        Logger2 logger2 = this.logger;
        if (className == null || task == null) {
            logger2.log(5, "%s__864b6e47e1941ddc4688ed6c193c88997ad6fac917f4f82a04f12e3adb834a3d__%s__25d894a16720952f1a404a4c94f4f265__%s",
                    str, "__3fd29f4de2edaa9bada636b5b3292160__", className);
            return false;
        }
        task.moveToFront();
        // Returns before building the record when level 3 is not loggable, so describeTask runs
        // only when its text will be used.
        if (logger2 == null || !logger2.isLoggable(3)) {
            return true;
        }
        LogRecord2 logRecord = logger2.createRecord("%s__959ea615501f353992e55699ef4df96dba26a9eb634b2d707915bbfc2dfdadf1__%s__25d894a16720952f1a404a4c94f4f265__%s__563119c54c4a0db34cf800bf9804b698__%s",
                str, "__3fd29f4de2edaa9bada636b5b3292160__", describeTask(task), className);
        if (logRecord != null) {
            logger2.emit(logger2.target(), 3, logRecord);
        } else if (logRecord != null) {
            logger2.dispatch(3, logRecord, logger2.target());
        }
        return true;
    }

    @Override
    public final String toString() {
        return Describer.describeWithArgs(this, new Object[0], false);
    }
}
