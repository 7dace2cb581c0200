package callbacks;

/** Holds a step to run once: the runner runs it and then drops it. */
public class RunnableHolder {
    public Runnable runnable;
}
