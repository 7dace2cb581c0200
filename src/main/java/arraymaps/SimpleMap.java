package arraymaps;

// N6B-SKELETON
public class SimpleMap {
}
