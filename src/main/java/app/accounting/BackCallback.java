package app.accounting;

/**
 * Called when the user navigates back.
 */
public interface BackCallback {

    void onBackInvoked();
}
