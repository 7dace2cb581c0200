package policies;

// N6B-SKELETON
public class RetryPolicies {
}
