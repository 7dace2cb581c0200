package collection;

// N6B-SKELETON
public class SequenceIterator {
}
