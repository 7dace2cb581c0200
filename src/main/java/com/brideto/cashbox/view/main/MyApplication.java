/*
 * Sets up process-wide state when the application starts: logging to the Android log and to a logs
 * folder under the app's files directory, database setup, and the shared application-context
 * holders. The static block loads the native sqliteX library before any instance code runs.
 * upgradePending is set by the upgrade broadcast receiver.
 */
package com.brideto.cashbox.view.main;

import android.app.Application;
import android.os.Build;

import app.log.AppContextHolder;
import app.log.FileLogSink;
import app.log.AppLogger;
import app.log.AndroidLogSink;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import appcontext.AppContext;

import app.helper.DbUtility;

import app.settings3.BrandConfig;

public class MyApplication extends Application {
    static {
        System.loadLibrary("sqliteX");
    }

    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public boolean appStarted = false;
    public boolean upgradePending = false;

    @Override
    public final void onCreate() {
        super.onCreate();
        AppLogger.tag.set("Speedy");

        AndroidLogSink androidLogSink = new AndroidLogSink();
        CopyOnWriteArrayList sinkList = AppLogger.sinks;
        // A sink is added only if the shared list does not already hold an equal one.
        if (!sinkList.contains(androidLogSink)) {
            sinkList.add(androidLogSink);
        }

        try {
            File filesDir = this.getFilesDir();
            File file = new File(filesDir, "logs");
            // A failed mkdirs is only logged; the file sink is still created with that path.
            if (!file.exists() && !file.mkdirs()) {
                AppLogger.wtf("MyApplication.initLogging: Could not create log folder.");
            }
            FileLogSink fileLogSink = new FileLogSink(file.getAbsolutePath());
            if (!sinkList.contains(fileLogSink)) {
                sinkList.add(fileLogSink);
            }
        } catch (IOException | SecurityException e) {
            AppLogger.wtfException("MyApplication.initLogging: Could not register FileLogHandler.", e);
        }

        AppLogger.debug("---------- Application start (com.example.cashbox.demo, 4.4.20, 40402000, Build.MODEL '" + Build.MODEL + "') ----------");

        int appIconLarge = BrandConfig.APP_ICON_LARGE;
        this.appStarted = true;

        DbUtility.init(this);

        AppContextHolder appContextHolder = AppContextHolder.INSTANCE;
        // Both holders receive this Application last, after database setup.
        AppContext.instance.application = this;
        appContextHolder.context = this;
    }
}
