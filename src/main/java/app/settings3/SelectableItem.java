/*
 * Base for items offered in selection lists: subclasses supply label, id and kind, and the default
 * methods derive description, values and display text from them.
 */
package app.settings3;

import com.pepperm.cashbox.demo.R;
import app.helper.DbUtility;

public abstract class SelectableItem {

    public abstract String getLabel();

    public abstract long getId();

    public abstract EntityType getKind();

    public String getDescription() {
        return "";
    }

    public String[] getValues() {
        return new String[]{getLabel()};
    }

    /**
     * The label "<NONE>" is shown as the localized nothing-selected text.
     */
    public final String getDisplayText() {
        if (getLabel().equals( "<NONE>" ) ) {
            return DbUtility.resolveResourceString( DbUtility.resources, R.string.lbl_nothingSelected );
        }
        return getLabel();
    }

    public void cancel() {
    }

}
