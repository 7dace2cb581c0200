package app.dispatch;

/** Names whether the app is in the foreground or the background, for log tags and fields. */
public final class Visibility {

    private Visibility() {
    }

    /** "foreground", "background", or "unknown" while the state is not known yet (null). */
    public static String describeTimeState(Boolean foreground) {
        if (foreground == null) {
            return "unknown";
        }
        return foreground ? "foreground" : "background";
    }
}
