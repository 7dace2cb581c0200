package app.connection;

// N6B-SKELETON
public class RequestConverter {
}
