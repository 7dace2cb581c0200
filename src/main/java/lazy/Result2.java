package lazy;

// N6B-SKELETON
public class Result2 {
}
