/*
 * Holds a collector's supplier, accumulator, combiner, finisher and characteristics as given and
 * hands each back unchanged from the matching Collector method. Raw types mean no element,
 * container or result type is checked at compile time. A stream calls supplier for each container,
 * accumulator per element and combiner to merge containers, then the finisher unless
 * characteristics holds IDENTITY_FINISH.
 */
package collect;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * A stream collector built from its five parts.
 */
public final class JoinCollector implements Collector {
    private final Supplier supplier;
    private final BiConsumer accumulator;
    private final BinaryOperator combiner;
    private final Function finisher;
    private final Set characteristics;

    public JoinCollector(Supplier supplier, BiConsumer accumulator, BinaryOperator combiner, Function finisher, Set characteristics) {
        this.supplier = supplier;
        this.accumulator = accumulator;
        this.combiner = combiner;
        this.finisher = finisher;
        this.characteristics = characteristics;
    }

    @Override
    public Supplier supplier() {
        return supplier;
    }

    @Override
    public BiConsumer accumulator() {
        return accumulator;
    }

    @Override
    public BinaryOperator combiner() {
        return combiner;
    }

    @Override
    public Function finisher() {
        return finisher;
    }

    @Override
    public Set characteristics() {
        return characteristics;
    }
}
