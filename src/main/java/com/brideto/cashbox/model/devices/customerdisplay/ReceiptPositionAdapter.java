package com.brideto.cashbox.model.devices.customerdisplay;

// N6B-SKELETON
public class ReceiptPositionAdapter {
}
