package requests;

// N6B-SKELETON
public class Request {
}
