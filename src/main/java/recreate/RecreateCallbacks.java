package recreate;

// N6B-SKELETON
public class RecreateCallbacks {
}
