package keys;

// N6B-SKELETON
public class Response {
}
