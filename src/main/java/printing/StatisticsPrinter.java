package printing;

// N6B-SKELETON
public class StatisticsPrinter {
}
