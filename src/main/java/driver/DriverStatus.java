package driver;

/** The state of a driver's queue of work: how many items it still has to process. */
public interface DriverStatus {

    int remainingCount();
}
