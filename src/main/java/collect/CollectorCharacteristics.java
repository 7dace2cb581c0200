package collect;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collector;

/**
 * The characteristics of the app's own collectors: DEFAULT has none (ordered, with a finisher).
 */
public final class CollectorCharacteristics {
    public static final Set<Collector.Characteristics> DEFAULT = Collections.emptySet();

    private CollectorCharacteristics() {
    }
}
