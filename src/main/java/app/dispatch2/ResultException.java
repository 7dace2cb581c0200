package app.dispatch2;

// N6B-SKELETON
public class ResultException {
}
