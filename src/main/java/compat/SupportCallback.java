package compat;

// N6B-SKELETON
public class SupportCallback {
}
