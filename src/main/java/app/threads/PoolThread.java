/*
 * Runs work in one of two modes chosen by the constructor. In the first it runs the given Runnable
 * and logs any throwable instead of propagating it. In the second it takes items from the
 * scheduler queue under the scheduler's shared lock and runs them. That loop ends when the taken
 * item is the scheduler's current task, which it then clears.
 */
package app.threads;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

import app.report2.CashRegisterReportUtils;
import scheduler.TaskScheduler;

public final class PoolThread extends Thread {

    @Override
    public final void run() {
        switch (mode) {

            case 0:

                try {

                    super.run();

                } catch (Throwable t) {

                    Log.e("ThreadUtils", "Request threw uncaught throwable", t);

                }

                break;

            default:

                // Services the scheduler queue until it is drained
                while (true) {

                    // An InterruptedException thrown while taking or running an item is dropped
                    // and servicing resumes, so an interrupt alone does not end this thread.
                    try {

                        while (true) {

                            // The lock is held only while taking and comparing; the task runs
                            // after unlock, so other threads can take items in the meantime.
                            final ReentrantLock lock = TaskScheduler.lock;

                            lock.lock();

                            final TaskScheduler task;

                            try {

                                task = CashRegisterReportUtils.takeNextItem();

                                // When currentTask is null, a null item also matches, so the
                                // thread exits instead of reaching the null check below.
                                if (task == TaskScheduler.currentTask) {

                                    TaskScheduler.currentTask = null;

                                    return;
                                }

                            } finally {

                                lock.unlock();

                            }

                            if (task != null) {

                                task.runTask();

                            }
                        }

                    } catch (InterruptedException ignored) {
                    }
                }
        }
    }

    // 0: runs the given runnable, 1: services the scheduler queue
    public final int mode;

    public PoolThread(final Runnable runnable, final String label) {

        super(runnable, label);

        mode = 0;

    }

    public PoolThread(final String label) {

        super(label);

        mode = 1;

    }
}
