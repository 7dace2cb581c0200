package app.dispatch;

import android.content.ComponentName;
import android.os.PersistableBundle;

import app.payment.ValidationLevel;

/**
 * The connection settings that SwitchTask's setter kinds (3 to 6) fill in: the component to bind,
 * the validation level (never below PARTIAL), the extras bundle and the tag.
 */
public final class ConnectionSettings {
    public ComponentName component;
    public ValidationLevel transformation;
    public PersistableBundle extras;
    public String tag;
}
