package timebase;

// N6B-SKELETON
public class ScheduleCheck {
}
