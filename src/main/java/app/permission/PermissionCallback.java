package app.permission;

import java.util.function.Consumer;

import app.log.AppLogger;

/**
 * Receives whether the requested file permissions were granted. Kind 1 is the basic settings
 * screen for Germany, whose exports need the storage; a refusal is logged, since those exports
 * then fail.
 */
public final class PermissionCallback implements Consumer {
    public final int kind;

    public PermissionCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object granted) {
        if (!Boolean.TRUE.equals(granted)) {
            AppLogger.warn("PermissionCallback(" + kind + "): file permissions not granted");
        }
    }
}
