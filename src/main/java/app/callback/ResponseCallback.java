package app.callback;

// N6B-SKELETON
public class ResponseCallback {
}
