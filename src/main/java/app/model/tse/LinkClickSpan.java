/*
 * Clickable span that wraps a URLSpan; on a click it logs the URL and hands it to the callback
 * instead of leaving it to the URLSpan's own click handling.
 */
package app.model.tse;

import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import app.log.AppLogger;

public final class LinkClickSpan
        extends ClickableSpan {
    public final URLSpan span;
    public final LinkCallback callback;

    public LinkClickSpan(URLSpan span, LinkCallback linkClickCallback) {
        this.span = span;
        this.callback = linkClickCallback;
    }

    @Override
    public final void onClick(View widget) {
        AppLogger.debug("UIUtility.makeLinkClickable: link clicked with url " + this.span.getURL());
        this.callback.onLinkClicked(this.span.getURL());
    }
}
