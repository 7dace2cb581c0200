package app.status;

// N6B-SKELETON
public class StatusAware {
}
