/*
 * Lists the services that match an Intent for ComponentFinder, through the PackageManager of the
 * application reached by casting the inherited field b to HasApplication; API 33 and later use the
 * flag-object overload.
 */
package app.resolver;

import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.fragment.app.m_2;

import app.data.HasApplication;

import java.util.List;

public final class ServiceResolver extends m_2 {
    @Override
    public final ComponentInfo a(ResolveInfo info) {
        // Service matches carry their details in serviceInfo, whose package name ComponentFinder
        // uses.
        return info.serviceInfo;
    }

    @Override
    public final List b(Intent intent) {
        PackageManager packageManager = ((HasApplication) b).getApplication().getPackageManager();
        if (Build.VERSION.SDK_INT >= 33) {
            return packageManager.queryIntentServices(intent, PackageManager.ResolveInfoFlags.of(0));
        }
        return packageManager.queryIntentServices(intent, 0);
    }

    public ServiceResolver(int type, Object owner) {
        super(type, owner);
    }
}
