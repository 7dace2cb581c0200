package app.card;

// N6B-SKELETON
public class Session {
}
