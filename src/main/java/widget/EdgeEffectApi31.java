package widget;

import android.widget.EdgeEffect;

/**
 * EdgeEffect calls of Android 12 (API 31), where the overscroll stretches the content.
 */
public final class EdgeEffectApi31 {

    private EdgeEffectApi31() {
    }

    public static float getDistance(EdgeEffect edgeEffect) {
        return edgeEffect.getDistance();
    }

    /** Pulls by deltaDistance at the displacement; returns the part of the pull consumed. */
    public static float onPullDistance(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        return edgeEffect.onPullDistance(deltaDistance, displacement);
    }
}
