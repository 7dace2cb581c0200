package executor;

import android.os.Trace;

import functions.Callable;

/**
 * Runs a piece of work on the calling thread inside a named trace section (shown in system traces),
 * so the dispatcher's steps can be told apart. The owner only identifies who runs the work.
 */
public final class Executor2 {

    private Executor2() {
    }

    private static String sectionName(String name) {
        // Trace section names are limited to 127 characters.
        return name.length() > 127 ? name.substring(0, 127) : name;
    }

    /** Begins a trace section named "prefix:detail" and returns its name for release. */
    public static String acquire(String detail, String prefix, boolean unused) {
        String name = sectionName(prefix + ":" + detail);
        Trace.beginSection(name);
        return name;
    }

    public static void release(String section) {
        if (section != null) {
            Trace.endSection();
        }
    }

    /** Calls the task inside a section named after name (no section when name is null). */
    public static Object execute(Object owner, String name, Callable task) {
        if (name == null) {
            return task.call();
        }
        Trace.beginSection(sectionName(name));
        try {
            return task.call();
        } finally {
            Trace.endSection();
        }
    }

    public static Object execute(Object owner, String name, support.functions.Action task) {
        if (name == null) {
            return task.run();
        }
        Trace.beginSection(sectionName(name));
        try {
            return task.run();
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Posts the task to the handler's thread after the delay; returns the posted runnable, or null
     * when the handler did not accept it (e.g. its looper is quitting).
     */
    public static Object submit(android.os.Handler handler, long delayMillis, Object logger, String name, Callable task, int flags) {
        Runnable runnable = () -> execute(handler, name, task);
        return handler.postDelayed(runnable, delayMillis) ? runnable : null;
    }

    /**
     * Posts the task to the handler's thread after the delay; returns the posted future (removing
     * it from the handler cancels it), or null when the handler did not accept it.
     */
    public static futures.Future2 postDelayed(android.os.Handler handler, long delayMillis, Object logger, String name, Callable task, int flags) {
        futures.Future2 future = () -> execute(handler, name, task);
        return handler.postDelayed(future, delayMillis) ? future : null;
    }

    public static futures.Future2 schedule(android.os.Handler handler, long delayMillis, Object logger, String name, Callable task, int flags) {
        return postDelayed(handler, delayMillis, logger, name, task, flags);
    }

    public static void execute(Object owner, String name, Runnable task) {
        if (name == null) {
            task.run();
            return;
        }
        Trace.beginSection(sectionName(name));
        try {
            task.run();
        } finally {
            Trace.endSection();
        }
    }

    public static Object submit(Object owner, String name, Callable task) {
        return execute(owner, name, task);
    }

    public static void submit(Object owner, String name, Runnable task) {
        execute(owner, name, task);
    }

    public static Object runNamed(Object owner, String name, Callable task) {
        return execute(owner, name, task);
    }

    public static void runNamed(Object owner, String name, Runnable task) {
        execute(owner, name, task);
    }

    public static Object runGuarded(Object owner, String name, Callable task) {
        return execute(owner, name, task);
    }

    public static void runGuarded(Object owner, String name, Runnable task) {
        execute(owner, name, task);
    }

    public static Object post(Object owner, String name, Callable task) {
        return execute(owner, name, task);
    }

    public static void post(Object owner, String name, Runnable task) {
        execute(owner, name, task);
    }
}
