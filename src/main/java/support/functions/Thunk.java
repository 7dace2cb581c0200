package support.functions;

/** A deferred computation: invoke() computes and returns its value. */
public interface Thunk {

    Object invoke();
}
