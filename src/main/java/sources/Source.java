package sources;

// N6B-SKELETON
public class Source {
}
