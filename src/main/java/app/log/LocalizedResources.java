/*
 * Resources subclass whose getString first looks up the resource's entry name in the static
 * overrides map. Text found there is returned; otherwise the normal string is.
 */
package app.log;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.HashMap;

public final class LocalizedResources extends Resources {
    public static HashMap overrides;

    public LocalizedResources(AssetManager assetManager, DisplayMetrics displayMetrics, Configuration configuration) {
        super(assetManager, displayMetrics, configuration);
    }

    @Override // android.content.res.Resources
    public final String getString(int i) {
        HashMap hashMap = overrides;
        // A null or empty map skips the name lookup entirely.
        if (hashMap != null && hashMap.size() != 0) {
            String str = (String) overrides.get(super.getResourceEntryName(i));
            return str == null ? super.getString(i) : str;
        }
        return super.getString(i);
    }
}
