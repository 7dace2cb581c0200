package config;

// N6B-SKELETON
public class SnapshotEntry {
}
