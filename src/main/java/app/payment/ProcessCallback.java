package app.payment;

import app.dispatch.RequestRecord;

/**
 * Generic callback that receives a typed result plus its request record.
 */
public interface ProcessCallback<T> {
    void process(T result, RequestRecord record);
}
