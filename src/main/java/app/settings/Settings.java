package app.settings;

// N6B-SKELETON
public class Settings {
}
