package support.core;

// N6B-SKELETON
public class Result {
}
