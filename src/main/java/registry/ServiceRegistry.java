package registry;

// N6B-SKELETON
public class ServiceRegistry {
}
