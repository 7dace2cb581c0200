/*
 * Checks a request against a chain of validator configs and returns the first failure as a Pair of
 * code and detail. call() pairs each child of chain.config.children with the entry of chain.args
 * at the same index and asks chain.validate for a code. When no child yields one, the fallback
 * config is checked against value, and otherwise ClassUtils.EMPTY_RESULT is returned. A chain
 * owned by a BaseEntry skips validation and reports code 1003 with the pending error taken from
 * DispatchContext.
 */
package app.dispatch;

import app.log2.DelegatingLogger;
import app.payment.ValidationLevel;
import java.util.Iterator;
import functions.Callable;
import support.types.BaseTask;
import collections.CollectionUtils;
import util.pair.Pair;

public final class ChainTask extends BaseTask implements Callable {
    public final RequestValidator chain;
    public final AbstractDispatcher context;
    public final int mode;
    public final Object value;
    public final LogConfig fallback;
    public final Capabilities options;
    public final ValidationLevel scope;

    public ChainTask(
            RequestValidator chain,
            AbstractDispatcher context,
            int mode,
            Object value,
            LogConfig fallback,
            Capabilities options,
            ValidationLevel scope) {

        this.chain = chain;
        this.context = context;
        this.mode = mode;
        this.value = value;
        this.fallback = fallback;
        this.options = options;
        this.scope = scope;
    }

    @Override
    public final Object call() {
        DelegatingLogger logger;
        ValidationLevel level;
        int index;
        LogConfig tag;
        Object fallbackValue;
        Integer fallbackCode;
        logger = this.context.logger;
        // A non-null scope overrides the validation level configured on the dispatcher's client.
        level = this.scope;
        if (level == null) {
            level = this.context.client.config.validationLevel;
        }

        if (chain.owner instanceof BaseEntry) {
            // On this path the error comes from DispatchContext's pending slot rather than from
            // validation, and no child is checked.
            Throwable errorPayload = (Throwable) DispatchContext.takePendingError().first;
            return new Pair(1003, errorPayload);
        } else {
            Iterator iterator1 = chain.config.children.iterator();
            index = 0;

            // The first item that yields a code stops the chain.
            while (iterator1.hasNext()) {
                Object tag1 = iterator1.next();
                int nextIndex = index + 1;
                // index only goes negative after int overflow, which throwOverflow reports before
                // args is indexed.
                if (index < 0) {
                    CollectionUtils.throwOverflow();
                }
                LogConfig x = (LogConfig) tag1;
                // args is read in step with children, so it needs at least as many entries as
                // there are children.
                Object arg = chain.args[index];
                Pair code = chain.validate(logger, arg, x, this.mode, level, this.options);
                Integer code2 = (Integer) code.first;
                Object error = code.second;

                if (code2 != null) {

                    // When the validator gives no error, the checked argument itself is reported,
                    // paired with the child's level.
                    if (error == null) {
                        error = arg;
                    }

                    return new Pair(code2, new Pair(error, x.level));
                }
                index = nextIndex;
            }

            // The fallback runs only after every child passed, and a null fallback means nothing
            // more is checked.
            tag = this.fallback;
            if (tag != null) {
                fallbackValue = this.value;
                Pair fallbackResult = this.chain.validate(logger, fallbackValue, tag, this.mode, level, this.options);
                fallbackCode = (Integer) fallbackResult.first;
                Object codeAndError1 = fallbackResult.second;

                if (fallbackCode != null) {

                    if (codeAndError1 == null) {
                        codeAndError1 = fallbackValue;
                    }

                    return new Pair(fallbackCode, new Pair(codeAndError1, tag.level));
                }
            }

            return ClassUtils.EMPTY_RESULT;
        }
    }
}
