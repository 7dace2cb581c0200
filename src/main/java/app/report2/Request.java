package app.report2;

// N6B-SKELETON
public class Request {
}
