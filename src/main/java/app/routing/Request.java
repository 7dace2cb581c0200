package app.routing;

// N6B-SKELETON
public class Request {
}
