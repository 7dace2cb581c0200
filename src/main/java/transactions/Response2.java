package transactions;

// N6B-SKELETON
public class Response2 {
}
