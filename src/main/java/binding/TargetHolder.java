package binding;

/** A listener slot that only holds the object to tell about a change. */
public final class TargetHolder {

    public final Object target;

    public TargetHolder(Object target) {
        this.target = target;
    }
}
