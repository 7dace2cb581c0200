package screens;

/**
 * The companion object of a screen (activity) class: what belongs to the screen as a whole
 * rather than to one of its instances.
 */
public final class ScreenCompanion {
}
