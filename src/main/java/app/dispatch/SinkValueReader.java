package app.dispatch;

// N6B-SKELETON
public class SinkValueReader {
}
