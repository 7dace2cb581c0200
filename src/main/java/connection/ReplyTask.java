package connection;

// N6B-SKELETON
public class ReplyTask {
}
