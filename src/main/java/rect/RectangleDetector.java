package rect;

// N6B-SKELETON
public class RectangleDetector {
}
