package core;

/**
 * A request to the VR PayMe app: the activity that starts it and receives its result, and how the
 * app is reached (EntityType). requestCode and the flag are those the request was created with.
 */
public final class AppController {
    public final int requestCode;
    public final boolean flag;
    public Object activity;
    public Object type;

    public AppController(int requestCode, boolean flag) {
        this.requestCode = requestCode;
        this.flag = flag;
    }
}
