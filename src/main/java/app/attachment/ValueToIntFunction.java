/*
 * Gives comparators an int key chosen by kind. Kind 0 gives a String's length and kind 1 an
 * OpenReceiptsAction's labelResId. Kind 2, or any other kind, gives a ProductGroup's sortIndex.
 * The argument must have the type its kind expects, or the cast fails.
 */
package app.attachment;

import java.util.function.ToIntFunction;

import app.daldafen.OpenReceiptsAction;

import app.product.ProductGroup;

public final class ValueToIntFunction implements ToIntFunction {
    public final int kind;

    public ValueToIntFunction(int i) {
        this.kind = i;
    }

    @Override // java.util.function.ToIntFunction
    public final int applyAsInt(Object obj) {
        int i = this.kind;
        switch (i) {
            case 0:
                return ((String) obj).length();
            case 1:
                return ((OpenReceiptsAction) obj).labelResId;
            case 2:
                return ((ProductGroup) obj).sortIndex;
            default:
                return ((ProductGroup) obj).sortIndex;
        }
    }
}
