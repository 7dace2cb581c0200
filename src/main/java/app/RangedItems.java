package app;

// N6B-SKELETON
public class RangedItems {
}
