/*
 * Interceptor step that obtains a connection for the chain's owner object and then hands the
 * request on. It checks three flags on the owner under its lock, asks the owner's ExchangeFinder
 * for an exchange, records the resulting DocumentInfo on the owner, raises two flags under the
 * lock and proceeds down a copied chain. Every Throwable leaves through sneakyThrow unchanged.
 */
package app.net.intercept;

import exchange.ExchangeResult;
import exchange.RealInterceptorChain;
import http.HttpClient;
import transactions.Interceptor;
import transactions.Request;
import transactions.Response2;
import support.types.ObjectUtils;

import java.io.IOException;

public final class ConnectInterceptor implements Interceptor {
    public static final ConnectInterceptor INSTANCE = new ConnectInterceptor();

    @Override
    public Response2 intercept(RealInterceptorChain chain) {
        try {
            Request request = chain.e;
            EvisDeviceType owner = chain.a;
            // Any failing check throws IllegalStateException before a connection is sought.
            synchronized (owner) {
                if (!owner.C) {
                    throw new IllegalStateException("released");
                }
                if (owner.A) {
                    throw new IllegalStateException("Check failed.");
                }
                if (owner.z) {
                    throw new IllegalStateException("Check failed.");
                }
            }
            ExchangeFinder exchangeFinder = owner.w;
            ObjectUtils.checkNotNull(exchangeFinder);
            HttpClient client = owner.e;
            // Extensive health checks are requested for every value other than "GET".
            boolean doExtensiveHealthChecks = !ObjectUtils.areEqual(chain.e.b, "GET");
            ExchangeResult result;
            try {
                result = exchangeFinder.a(chain.f, chain.g, chain.h, client.u, doExtensiveHealthChecks).j(client, chain);
            } catch (SString exception) {
                exchangeFinder.c(exception.i);
                throw exception;
            } catch (IOException ioException) {
                exchangeFinder.c(ioException);
                throw new SString(ioException);
            }
            DocumentInfo connection = new DocumentInfo(owner, owner.s, exchangeFinder, result);

            owner.y = connection;
            owner.G = connection;
            synchronized (owner) {
                owner.z = true;
                owner.A = true;
            }

            // Cancellation is checked only after the connection is stored and both flags are set,
            // so a cancelled call still leaves them set.
            if (owner.D) {
                throw new IOException("Canceled");
            }

            return RealInterceptorChain.a(chain, 0, connection, null, 61).b(request);
        } catch (Throwable throwable) {
            // Checked exceptions such as the IOException above leave intercept unwrapped even
            // though it declares none.
            throw sneakyThrow(throwable);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original object is thrown; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
