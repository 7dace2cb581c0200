package app.common;

// N6B-SKELETON
public class Supplier {
}
