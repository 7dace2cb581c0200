package app.bundle;

// N6B-SKELETON
public class RemoteTypeRegistry {
}
