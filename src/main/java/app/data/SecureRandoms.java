/*
 * Holds one SecureRandom shared by the whole process, created when the class loads. On API level
 * 26 and above it comes from getInstanceStrong; below that, from the default constructor. A
 * failure, such as the checked NoSuchAlgorithmException, is rethrown unchanged from the static
 * initializer, so the class fails to initialize.
 */
package app.data;

import android.os.Build;

import java.security.SecureRandom;

public abstract class SecureRandoms {
    public static final SecureRandom SECURE_RANDOM;

    static {
        try {
            int i = Build.VERSION.SDK_INT;
            SECURE_RANDOM = i >= 26 ? SecureRandom.getInstanceStrong() : new SecureRandom();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed. The
        // cast is erased, so the original throwable is thrown as is. The return type lets callers
        // write throw.
        throw (T) thrown;
    }
}
