package app.async;

// N6B-SKELETON
public class ResultCallable {
}
