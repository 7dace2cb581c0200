package app.options;

// N6B-SKELETON
public class SettingsHolder {
}
