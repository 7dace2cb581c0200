package socketio;

// N6B-SKELETON
public class SocketReader {
}
