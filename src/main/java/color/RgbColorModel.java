package color;

// N6B-SKELETON
public class RgbColorModel {
}
