package core.shared.cashbox.model.sync;

// N6B-SKELETON
public class SyncScheduler {
}
