package app.data;

import android.app.Application;

import la.Identifiable;

public interface HasApplication extends Identifiable {
    Application getApplication();
}
