package schedule;

// N6B-SKELETON
public class ScheduleCheck {
}
