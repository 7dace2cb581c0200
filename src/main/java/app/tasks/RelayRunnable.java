package app.tasks;

// N6B-SKELETON
public class RelayRunnable {
}
