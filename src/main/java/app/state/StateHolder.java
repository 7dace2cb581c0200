package app.state;

// N6B-SKELETON
public class StateHolder {
}
