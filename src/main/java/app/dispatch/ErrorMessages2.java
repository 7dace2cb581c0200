/*
 * Keeps one shared message table built from the error source and an instance of this class; code
 * 110 gives the default message.
 */
package app.dispatch;

import java.util.Arrays;

final public class ErrorMessages2 {
    final static public tables.MessageTable messages = new tables.MessageTable(Arrays.copyOf(new Object[]{
            errors.ErrorSource.INSTANCE, new ErrorMessages2()
    }, 2));

    static public String defaultMessage() {
        return messages.format(110, true);
    }

    static public String messageFor(Integer f1) {
        return messages.format(f1, false);
    }

}
