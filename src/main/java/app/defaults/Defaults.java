/*
 * Creates one shared BarcodeEncoder, built with 9, when the class initializes.
 */
package app.defaults;

import app.barcode.BarcodeEncoder;

public abstract class Defaults {

    public static final BarcodeEncoder value;

    static {
        int realIndex = 9;
        value = new BarcodeEncoder(realIndex);
    }
}
