package support.functions;

import functions.Callable;

/** A deferred computation: invoke() computes and returns its value. As a {@link Callable}, call() runs it. */
public interface Thunk extends Callable {
    Object invoke();

    @Override
    default Object call() {
        return invoke();
    }
}
