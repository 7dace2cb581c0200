package app.cashbox.ui;

import java.util.function.IntConsumer;

/**
 * Receives the result code with which a position editor opened for a result was closed.
 */
public interface PositionEditListener extends IntConsumer {
}
