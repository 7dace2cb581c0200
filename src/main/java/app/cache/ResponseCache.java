package app.cache;

// N6B-SKELETON
public class ResponseCache {
}
