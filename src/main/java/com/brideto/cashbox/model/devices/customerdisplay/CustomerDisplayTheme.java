/*
 * Theme choices for the customer display: light or dark.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

public enum CustomerDisplayTheme {
    LIGHT,
    DARK;

    CustomerDisplayTheme() {

    }

}
