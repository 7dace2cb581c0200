package recreate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The platform internals needed to recreate an activity without losing its state before
 * Android 9, looked up once by reflection. Anything not found stays null, and the caller then
 * falls back to Activity.recreate().
 */
public final class ActivityRecreator {

    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Class<?> activityThreadClass = findActivityThreadClass();
    /** Activity.mMainThread: the ActivityThread an activity belongs to. */
    public static final Field recordMap = findActivityField("mMainThread");
    /** Activity.mToken: the token that identifies an activity to its ActivityThread. */
    public static final Field tokenMap = findActivityField("mToken");
    /** ActivityThread.performStopActivity(IBinder, boolean, String). */
    public static final Method fallbackMethod = findActivityThreadMethod("performStopActivity", IBinder.class, boolean.class, String.class);
    /** ActivityThread.performStopActivity(IBinder, boolean). */
    public static final Method fallbackField = findActivityThreadMethod("performStopActivity", IBinder.class, boolean.class);
    /** ActivityThread.requestRelaunchActivity, needed on Android 8.0 and 8.1. */
    public static final Method relaunchMethod = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
            ? findActivityThreadMethod("requestRelaunchActivity", IBinder.class, List.class, List.class, int.class,
                    boolean.class, Configuration.class, Configuration.class, boolean.class, boolean.class)
            : null;

    private ActivityRecreator() {
    }

    private static Class<?> findActivityThreadClass() {
        try {
            return Class.forName("android.app.ActivityThread");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field findActivityField(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method findActivityThreadMethod(String name, Class<?>... parameterTypes) {
        if (activityThreadClass == null) {
            return null;
        }
        try {
            Method method = activityThreadClass.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
