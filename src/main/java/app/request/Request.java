package app.request;

// N6B-SKELETON
public class Request {
}
