package app.extras;

/** Names a view model class that a view model factory can create. */
public final class ViewModelInitializer {

    public final Class clazz;

    public ViewModelInitializer(Class clazz) {
        this.clazz = clazz;
    }
}
