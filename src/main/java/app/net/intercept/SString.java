package app.net.intercept;

// N6B-SKELETON
public class SString {
}
