/*
 * UserListener that only keeps the PluginApiUser given to its constructor.
 */
package plugin;

import app.group.UserListener;

import com.brideto.cashbox.model.plugins.PluginApiUser;

public final class PluginUserHolder implements UserListener {
    public final PluginApiUser user;

    public PluginUserHolder(PluginApiUser user) {
        this.user = user;
    }
}
