/*
 * Routes two UI events to a KeyboardSettingsFragment. A link click opens Android's input method
 * picker through the object returned by the fragment's H(). A spinner selection change saves the
 * fragment's settings and then reloads them.
 */
package ui.peripherals;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brideto.cashbox.view.general.SpinnerWithLabel;

import app.log.AppLogger;
import app.model.tse.LinkCallback;
import app.notification.OnSpinnerItemListener;

public final class PeripheralKeyboardListener implements LinkCallback, OnSpinnerItemListener {
    public final KeyboardSettingsFragment fragment;

    public PeripheralKeyboardListener(KeyboardSettingsFragment keyboardSettingsFragment) {
        this.fragment = keyboardSettingsFragment;
    }

    /**
     * Öffnet die Eingabemethodenauswahl des Android-Systems.
     */
    @Override
    public void onLinkClicked(String params) {
        // Any exception, for example from a null service, is caught and logged, so the link click
        // never propagates it.
        try {
            ((InputMethodManager) this.fragment.H().getSystemService("input_method")).showInputMethodPicker();
        } catch (Exception e) {
            AppLogger.errorException("PeripheralKeyboardFragment.onViewCreated: Error calling getSystemService(INPUT_METHOD_SERVICE).showInputMethodPicker().",
                    e);
        }
    }

    /**
     * Eventhandler, welcher aufgerufen wird, wenn der Benutzer den Eintrag in der
     * Auswahlliste wechselt.
     */
    @Override
    public void onItemSelected(final SpinnerWithLabel adapter, View view, final int pos,
                               final long id) {
        // saveSettings must run before loadSettings, so the reload reads what was just saved. The
        // event arguments are ignored.
        this.fragment.saveSettings();
        this.fragment.loadSettings();
    }
}
