package callbacks;

// N6B-SKELETON
public class RequestCallback {
}
