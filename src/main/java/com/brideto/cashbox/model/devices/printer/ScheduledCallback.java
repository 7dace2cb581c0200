package com.brideto.cashbox.model.devices.printer;

// N6B-SKELETON
public class ScheduledCallback {
}
