package com.brideto.cashbox.view.main;

// N6B-SKELETON
public class ReceiptListAdapter {
}
