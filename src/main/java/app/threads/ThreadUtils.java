/*
 * Runs ThreadTask objects on lazily created single-thread executors grouped by tag and priority.
 * It refuses to start a task already recorded as running. Each call uses tag -1 and priority 5, so
 * all tasks share one executor and run one at a time.
 */
package app.threads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public abstract class ThreadUtils {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {

        Runtime.getRuntime().availableProcessors();

        new Timer();

    }

    /**
     * Maps each tag to a map from priority to executor; access is guarded by this map's own
     * monitor.
     */
    public static final HashMap executorGroups = new HashMap<Integer, Map<Integer, Executor>>();

    /**
     * Maps each submitted task to its executor; a key that is already present blocks resubmission.
     */
    public static final ConcurrentHashMap runningTasks = new ConcurrentHashMap<ThreadTask, Executor>();

    public static void execute(final ThreadTask task) {

        Executor executor = null;

        final Integer taskPriority = 5;
        final Integer taskTag = -1;

        synchronized (executorGroups) {

            final Map executorMap = (Map) executorGroups.get(taskTag);

            if (executorMap == null) {

                ConcurrentHashMap localMap = new ConcurrentHashMap<Integer, ExecutorService>();

                executor = TrackingExecutor.newSingleThreadExecutor();

                localMap.put(taskPriority, executor);

                executorGroups.put(taskTag, localMap);

            } else {

                executor = (ExecutorService) executorMap.get(taskPriority);

                if (executor == null) {

                    executor = TrackingExecutor.newSingleThreadExecutor();

                    executorMap.put(taskPriority, executor);

                }
            }
        }

        // The check and the insert sit in one synchronized block, so two callers cannot both
        // submit the same task.
        synchronized (runningTasks) {

            final Object runningTask = runningTasks.get(task);

            if (runningTask != null) {

                Log.e("ThreadUtils", "Task can only be executed once.");

                return;
            }

            runningTasks.put(task, executor);
        }

        // Submission happens outside both locks.
        executor.execute(task);
    }

    public static CardReader mainThreadExecutor;
}
