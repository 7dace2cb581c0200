package device;

// N6B-SKELETON
public class StandardFonts {
}
