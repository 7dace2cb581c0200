package time;

// N6B-SKELETON
public class ReadablePartial {
}
