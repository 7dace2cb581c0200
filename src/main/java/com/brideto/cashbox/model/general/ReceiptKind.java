package com.brideto.cashbox.model.general;

// N6B-SKELETON
public class ReceiptKind {
}
