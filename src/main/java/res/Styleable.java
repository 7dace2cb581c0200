package res;

// N6B-SKELETON
public class Styleable {
}
