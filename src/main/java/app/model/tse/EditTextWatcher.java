/*
 * Relays text edits of an EditTextWithLabel in one of two ways chosen by mode. Mode 0 forwards all
 * three TextWatcher callbacks to the label's own textWatcher. Any other mode ignores the first two
 * callbacks and, after each change, parses the text into the accountNumber of an AccountType
 * stored as the label's tag.
 */
package app.model.tse;

import android.text.Editable;
import android.text.TextWatcher;

import accounting.AccountType;

import app.files2.Utility;

import com.brideto.commonslib.view.EditTextWithLabel;

/**
 * Ein Text-Änderungsüberwacher, der Änderungen an einem {@link EditTextWithLabel}-Feld entweder an dessen
 * Listener weiterreicht oder als Nummer in das Konto-Objekt im Tag des Feldes zurückschreibt.
 */
public final class EditTextWatcher implements TextWatcher {
    public final int mode;
    public final EditTextWithLabel label;

    public EditTextWatcher(EditTextWithLabel label, int mode) {
        this.mode = mode;
        this.label = label;
    }

    private void noOpFirst(int i, int j, int k, CharSequence seq) {}

    private void noOpSecond(int i, int j, int k, CharSequence seq) {}

    @Override
    public void onTextChanged(CharSequence seq, int i, int j, int k) {
        if (this.mode == 0) {
            if (label.notifyTextChanges) {
                // The flag is set before forwarding, so the label's watcher already sees the
                // pending edit. It is left untouched when notifyTextChanges is false.
                label.pendingUserEdit = true;
            }
            if (label.textWatcher != null) {
                label.textWatcher.onTextChanged(seq, i, j, k);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence seq, int i, int j, int k) {
        if (this.mode == 0) {
            if (label.textWatcher != null) {
                label.textWatcher.beforeTextChanged(seq, i, j, k);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (this.mode == 0) {
            if (label.textWatcher != null) {
                label.textWatcher.afterTextChanged(editable);
            }

        } else {
            Object   tag = label.getTag();
            if (tag instanceof AccountType) {
                AccountType accountType = (AccountType) tag;
                // The parse result replaces accountNumber on every change, and tags of any other
                // type are left alone.
                accountType.accountNumber = Utility.parseIntOrDefault(editable.toString(), false, -1);
            }
        }
    }
}
