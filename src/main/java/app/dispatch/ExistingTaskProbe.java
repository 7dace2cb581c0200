/*
 * Looks up a ServiceDescriptor in the dispatcher's cache and returns a Pair of the JobRequest
 * found, possibly null, and a flag saying whether the caller may proceed. The steps match mode 0
 * of DispatchTask7, but this class takes no lock itself.
 */
package app.dispatch;

import app.ServiceDescriptor;
import app.log2.DelegatingLogger;
import logging.LogRecord2;
import logger.Logger2;
import app.payment.ProcessingStatus;
import util.pair.Pair;
import functions.Callable;
import support.types.BaseTask;

import java.util.LinkedHashMap;

public final class ExistingTaskProbe extends BaseTask implements Callable {

    public final AbstractDispatcher engine;
    public final ServiceDescriptor request;
    public final boolean forced;

    public ExistingTaskProbe(AbstractDispatcher engine, ServiceDescriptor request, boolean forced) {
        super();
        this.engine = engine;
        this.request = request;
        this.forced = forced;
    }

    @Override
    public final Object call() {



        // z stays false only on the early return for a task that was already handled.
        boolean z = false;



        AbstractDispatcher engine = this.engine;


        GlyphMatrix store = engine.cache.matrix;

        ServiceDescriptor request = this.request;

        String description = request.getDescription();

        LinkedHashMap<String, JobRequest> entries = (LinkedHashMap) store.entries;

        LinkedHashMap<String, JobRequest2> tasks = (LinkedHashMap) store.data;

        JobRequest result = entries.get(request.getName());

        // When forced is true, both maps are searched by name only and the description fallback is
        // skipped.
        boolean y = this.forced;

        if (result == null) {
            if (!y) {
                result = entries.get(description);
            }
        }


        if (result == null) {

            JobRequest2 task = tasks.get(request.getName());

            if (task == null) {
                if (!y) {
                    task = tasks.get(description);
                }
            }

            if (task != null) {
                // Statuses are compared in enum order, so anything after NOT_PROCESSED counts as
                // handled and yields a null result with flag false.
                if (task.status.compareTo(ProcessingStatus.NOT_PROCESSED) > 0) {

                    DelegatingLogger l = engine.logger;

                    if (l != null) {

                        Logger2 level = l.delegate;

                        if (level.isEnabled(4)) {

                            LogRecord2 record = level.format("Already completed, ignoring: %s", task);

                            if (record != null) {
                                l.endSpan(level.getTag(), 4, record);
                            } else if (record != null) {
                                l.logObject(4, record, level.getTag());
                            }
                        }
                    }

                    return new Pair(result, z);
                }
            }
        }

        // Reached when a JobRequest was found or no handled JobRequest2 exists; result may still
        // be null.
        z = true;

        return new Pair(result, z);
    }
}
