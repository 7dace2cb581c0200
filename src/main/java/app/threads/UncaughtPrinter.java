/*
 * Prints an uncaught throwable's toString to standard output, without a stack trace.
 */
package app.threads;

public final class UncaughtPrinter implements Thread.UncaughtExceptionHandler {

    @Override
    public final void uncaughtException(Thread t, Throwable e) {

        System.out.println(e);

    }
}
