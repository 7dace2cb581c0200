package callbacks;

/** Something that holds resources and releases them when cleaned up. */
public interface ResourceCleaner {

    void release();

    /** Releases what cleaner holds; a null cleaner holds nothing. */
    static void cleanup(ResourceCleaner cleaner) {
        if (cleaner != null) {
            cleaner.release();
        }
    }
}
