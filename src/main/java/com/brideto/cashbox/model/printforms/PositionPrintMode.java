package com.brideto.cashbox.model.printforms;

/**
 * Modes for how receipt positions are laid out on a printout.
 */
public enum PositionPrintMode {
    SINGLE, // single printout of each item
    AS_BOOKED, //printout as booked in receipt
    CONDENSED;
}
