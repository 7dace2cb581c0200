package layout;

// N6B-SKELETON
public class Row {
}
