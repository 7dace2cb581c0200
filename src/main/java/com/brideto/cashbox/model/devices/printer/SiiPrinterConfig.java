package com.brideto.cashbox.model.devices.printer;

/**
 * The configuration of a Seiko Instruments printer as stored in the printer's address: the driver
 * type it was made for, the printer model and the port address.
 */
public final class SiiPrinterConfig {

    public final String driverType;
    public final String model;
    public final String address;

    public SiiPrinterConfig(String driverType, String model, String address) {
        this.driverType = driverType;
        this.model = model;
        this.address = address;
    }
}
