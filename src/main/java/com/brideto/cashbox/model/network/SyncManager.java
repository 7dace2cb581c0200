package com.brideto.cashbox.model.network;

// N6B-SKELETON
public class SyncManager {
}
