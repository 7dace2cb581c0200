/*
 * Exposes a payment client's application and logger through HasApplication, narrowing the logger
 * to a tag at construction if one is given.
 */
package app.dispatch;

import android.app.Application;

import app.data.HasApplication;
import app.log2.DelegatingLogger;
import logger.Logger2;

public final class AppContextProvider implements HasApplication {
    public final Application application;
    public final DelegatingLogger logger;

    public AppContextProvider(PaymentClient client, String tag) {
        this.application = client.config.application;
        DelegatingLogger logger1 = client.getLogger();
        // A null tag keeps the client's own logger. Otherwise the tagged logger is built once here
        // and returned by every getLogger call.
        this.logger = tag != null ? logger1.tagged(tag) : logger1;
    }

    @Override
    public final Logger2 getLogger() {
        return this.logger;
    }

    @Override
    public final Application getApplication() {
        return this.application;
    }
}
