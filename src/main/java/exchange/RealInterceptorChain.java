package exchange;

// N6B-SKELETON
public class RealInterceptorChain {
}
