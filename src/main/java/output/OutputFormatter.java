package output;

import java.util.HashMap;
import java.util.List;

import app.barcode.Scope;
import layout.RowContext;
import rules.Alignment;
import rules.Style;

/**
 * What renders the rows of a receipt template: the functions that templates name (by alias), and
 * the styling of text cells by their attributes.
 */
public final class OutputFormatter implements RowContext {
    public final HashMap functions = new HashMap();

    /**
     * Gives the cell the alignment and the style among the attributes, in list order, so a later
     * one wins.
     */
    public static void applyAttributes(Scope scope, TextChunk chunk, List attributes) {
        for (Object attribute : attributes) {
            if (attribute == Alignment.LEFT || attribute == Alignment.CENTRE || attribute == Alignment.RIGHT) {
                chunk.alignment = (Alignment) attribute;
            } else if (attribute instanceof Style) {
                chunk.style = (Style) attribute;
            }
        }
    }

    @Override
    public String toString() {
        return "OutputFormatter" + functions.keySet();
    }
}
