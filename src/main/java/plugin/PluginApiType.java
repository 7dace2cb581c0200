/*
 * Enumerates eight plugin API kinds, each pairing a name string with a class; both are public
 * final fields set once by the constructor.
 */
package plugin;

import com.brideto.cashbox.model.plugins.PluginApiBasicSettings;
import com.brideto.cashbox.model.plugins.PluginApiCommand;
import com.brideto.cashbox.model.plugins.PluginApiDialog;
import com.brideto.cashbox.model.plugins.PluginApiLicense;
import com.brideto.cashbox.model.plugins.PluginApiProduct;
import com.brideto.cashbox.model.plugins.PluginApiProductGroup;
import com.brideto.cashbox.model.plugins.PluginApiReceipt;
import com.brideto.cashbox.model.plugins.PluginApiUser;

public enum PluginApiType {
    SETTINGS("PluginApiBasicSettings", PluginApiBasicSettings.class),
    COMMAND("PluginApiCommand", PluginApiCommand.class),
    DIALOG("PluginApiDialog", PluginApiDialog.class),
    LICENSE("PluginApiLicense", PluginApiLicense.class),
    PRODUCT("PluginApiProduct", PluginApiProduct.class),
    PRODUCTGROUP("PluginApiProductGroup", PluginApiProductGroup.class),
    RECEIPT("PluginApiReceipt", PluginApiReceipt.class),
    USER("PluginApiUser", PluginApiUser.class);

    public final Class pluginClass;
    /**
     * For every constant this equals the simple name of pluginClass; for example, SETTINGS holds
     * "PluginApiBasicSettings".
     */
    public final String pluginName;

    PluginApiType(String str, Class cls) {
        this.pluginName = str;
        this.pluginClass = cls;
    }
}
