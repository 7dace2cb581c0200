package app.requests;

// N6B-SKELETON
public class SessionRequest {
}
