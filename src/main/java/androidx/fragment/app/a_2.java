package androidx.fragment.app;

/**
 * A fragment transaction on a fragment manager: j replaces the fragment in a container, e commits.
 */
public class a_2 {
    public final FragmentTransaction transaction;

    public a_2(FragmentManager fragmentManager) {
        this.transaction = fragmentManager.beginTransaction();
    }

    /** Replaces whatever is in the container with the fragment, under the tag (may be null). */
    public final a_2 j(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    /** Commits the transaction; it runs on the main thread's next turn. */
    public final int e() {
        return transaction.commit();
    }
}
