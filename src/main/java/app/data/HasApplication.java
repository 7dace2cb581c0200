/*
 * Exposes the Android Application object on top of what LoggerProvider requires.
 */
package app.data;

import android.app.Application;

import logging.LoggerProvider;

public interface HasApplication extends LoggerProvider {
    Application getApplication();
}
