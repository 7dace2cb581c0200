package transactions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A TLS cipher suite, by its Java name. One instance stands for each name; a name that starts
 * with "TLS_" and the same name with "SSL_" (as older JVMs report it) are the same suite.
 */
public final class CipherSuite {

    public static final Companion Companion = new Companion();

    private static final Map<String, CipherSuite> INSTANCES = new LinkedHashMap<>();

    public final String javaName;

    private CipherSuite(String javaName) {
        this.javaName = javaName;
    }

    @Override
    public String toString() {
        return javaName;
    }

    public static final class Companion {

        private Companion() {
        }

        /** The suite of this Java name, created on first use. */
        public synchronized CipherSuite forJavaName(String javaName) {
            CipherSuite result = INSTANCES.get(javaName);
            if (result == null) {
                result = INSTANCES.get(secondaryName(javaName));
                if (result == null) {
                    result = new CipherSuite(javaName);
                }
                INSTANCES.put(javaName, result);
            }
            return result;
        }

        private static String secondaryName(String javaName) {
            if (javaName.startsWith("TLS_")) {
                return "SSL_" + javaName.substring(4);
            }
            if (javaName.startsWith("SSL_")) {
                return "TLS_" + javaName.substring(4);
            }
            return javaName;
        }
    }
}
