package errors;

// N6B-SKELETON
public class ServiceError {
}
