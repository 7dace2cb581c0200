/*
 * Runs one of three reload actions chosen by kind. Kind 0 reads the keyboard type setting again
 * into the app context. Kind 1 marks account types unloaded and reloads account numbers. Any other
 * value clears the accounting rules and marks them unloaded.
 */
package app.startup;

import app.log.AppContextHolder;
import app.settings3.Action;
import app.settings3.SettingKey;

import accounting.AccountType;
import accounting.AccountingRule;

public final class ConfigAction implements Action {

    public final int kind;

    public ConfigAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void perform() {
        int i = this.kind;
        if (i == 0) {
            AppContextHolder.instance.keyboardType = eu.elnerex.mapi.opi.ch.a_2.a(SettingKey.KEYBOARD_TYPE.getString());
        } else if (i != 1) {
            AccountingRule.rules.clear();
            AccountingRule.loaded = false;
        } else {
            AccountType.loaded = false;
            AccountType.loadAccountNumbers();
        }
    }
}
