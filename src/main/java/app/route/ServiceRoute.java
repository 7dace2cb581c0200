package app.route;

// N6B-SKELETON
public class ServiceRoute {
}
