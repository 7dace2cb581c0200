package rights;

// N6B-SKELETON
public class RightsManager {
}
