/*
 * Runnable that delivers an ExecutionResult to the listener of the owning task's driver, cast to
 * ResultCallback.
 */
package payment.driver;

public final class ResultDispatcher
        implements Runnable
{
    public final int caseIndex;
    public final PaymentTask owner;
    public final ExecutionResult payload;

    public ResultDispatcher(PaymentTask owner, ExecutionResult payload, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        PaymentTask o = owner;
        ExecutionResult p = payload;
        // Every case makes the same deliverResult call, so caseIndex does not change what is
        // delivered. A listener that is not a ResultCallback throws ClassCastException.
        switch (caseIndex) {
            case 0:
                ((ResultCallback) o.driver.listener).deliverResult(p);
                break;
            case 1:
                ((ResultCallback) o.driver.listener).deliverResult(p);
                break;
            case 2:
                ((ResultCallback) o.driver.listener).deliverResult(p);
                break;
            case 3:
                ((ResultCallback) o.driver.listener).deliverResult(p);
                break;
            default:
                ((ResultCallback) o.driver.listener).deliverResult(p);
                break;
        }
    }
}
