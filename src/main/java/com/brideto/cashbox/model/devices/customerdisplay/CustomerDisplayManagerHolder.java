/*
 * Creates the one shared CustomerDisplayManager when the class loads; manager and INSTANCE name
 * the same object.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

public abstract class CustomerDisplayManagerHolder {
    public static final CustomerDisplayManager manager = new CustomerDisplayManager();
    public static final CustomerDisplayManager INSTANCE = manager;
}
