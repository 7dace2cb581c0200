package messages;

// N6B-SKELETON
public class Request {
}
