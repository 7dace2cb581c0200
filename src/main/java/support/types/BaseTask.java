package support.types;

/**
 * Common base of the small task objects (callables, envelopes, mappers, thunks). It holds no state:
 * each task keeps its own operands and implements the functional interface that runs it, so a
 * BaseTask is only handed around and cast to that interface where it is called.
 */
public abstract class BaseTask {

    protected BaseTask() {
    }
}
