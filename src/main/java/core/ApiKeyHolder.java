package core;

/**
 * The API key this app was given for the VR PayMe app. None is configured in this build, so a
 * launch is refused with "wrong API key" until one is set.
 */
public final class ApiKeyHolder {
    public static String apiKey = "";

    private ApiKeyHolder() {
    }
}
