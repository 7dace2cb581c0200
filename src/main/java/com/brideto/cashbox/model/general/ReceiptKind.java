package com.brideto.cashbox.model.general;

/**
 * Which receipts a receipt query takes in; ALL takes every kind.
 */
public enum ReceiptKind {
    ALL
}
