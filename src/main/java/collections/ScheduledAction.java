package collections;

// N6B-SKELETON
public class ScheduledAction {
}
