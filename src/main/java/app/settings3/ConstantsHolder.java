/*
 * Holds one shared MultiListener, created once when this class initializes.
 */
package app.settings3;

import app.dispatch2.MultiListener;

public abstract class ConstantsHolder {

    public static final MultiListener SHARED = new MultiListener(2);
}
