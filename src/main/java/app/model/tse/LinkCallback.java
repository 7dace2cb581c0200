/*
 * Single-method callback that receives the URL string of a clicked link.
 */
package app.model.tse;

public interface LinkCallback {
    void onLinkClicked(String str);
}
