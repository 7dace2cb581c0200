package app.callbacks;

// N6B-SKELETON
public class RepeatCondition {
}
