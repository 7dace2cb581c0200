/*
 * Finds Throwable's public addSuppressed(Throwable) method by reflection once, at class load, and
 * keeps it in addSuppressedMethod, or null if no such method is listed. A second loop then scans
 * the same method array for getSuppressed.
 */
package app.util2;

import java.lang.reflect.Method;
import java.util.Objects;

public abstract class ThrowableSupport {
    public static final Method addSuppressedMethod;

    static {
        Method found = null;
        Method[] throwableMethods = Throwable.class.getMethods();

        int throwableMethodsLength = throwableMethods.length;
        int i = 0;

        while (true) {
            if (i >= throwableMethodsLength) {
                break;
            }

            Method it = throwableMethods[i];
            if (Objects.equals(it.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = it.getParameterTypes();

                // Only single-parameter overloads are candidates; any other arity yields null and
                // never matches Throwable.class.
                Class<?> element = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (Objects.equals(element, Throwable.class)) {
                    found = it;
                    break;
                }
            }

            i++;
        }
        // Stays null when the loop ends without a match.
        addSuppressedMethod = found;

        // getSuppressed is looked up as well, but the result is not kept
        int methodCount = throwableMethods.length;
        int index = 0;

        while (true) {
            if (index >= methodCount) {
                break;
            }

            Method it = throwableMethods[index];
            if (Objects.equals(it.getName(), "getSuppressed")) {
                break;
            }

            ++index;
        }
    }
}
