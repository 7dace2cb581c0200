package widget;

import android.widget.EdgeEffect;

/**
 * EdgeEffect pull before Android 12: the glow follows the pull.
 */
public final class EdgeEffectCompat {

    private EdgeEffectCompat() {
    }

    public static void onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        edgeEffect.onPull(deltaDistance, displacement);
    }
}
