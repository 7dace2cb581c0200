package styleable;

// N6B-SKELETON
public class Styleables {
}
