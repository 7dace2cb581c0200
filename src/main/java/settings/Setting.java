package settings;

// N6B-SKELETON
public class Setting {
}
