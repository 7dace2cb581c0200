package emoji;

import android.text.Editable;
import android.text.SpannableStringBuilder;

/**
 * The Editable.Factory that emoji edit texts share (one instance, made under LOCK). watcherClass
 * is the framework's DynamicLayout change watcher class when it could be looked up.
 */
public final class EditableFactory extends Editable.Factory {
    public static final Object LOCK = new Object();
    public static volatile EditableFactory instance;
    public static Class watcherClass;

    @Override
    public Editable newEditable(CharSequence source) {
        return new SpannableStringBuilder(source);
    }
}
