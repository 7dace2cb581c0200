package transactions;

// N6B-SKELETON
public class Request {
}
