package protocol;

// N6B-SKELETON
public class Request {
}
