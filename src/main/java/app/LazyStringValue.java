package app;

import functions.Callable;
import support.types.BaseTask;

public final class LazyStringValue extends BaseTask implements Callable {

    public final ServiceDescriptor owner;

    public final int kind;

    public LazyStringValue(final ServiceDescriptor owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        String label = null;

        switch (kind) {
            case 0 -> {
                var owner = this.owner;
                label = owner.uuid.toString();
            }
            case 1 -> {
                var owner = this.owner;
                var delivery = owner.delivery;
                label = owner.address;
                if (delivery != null) {
                    int count = delivery.step;
                    label = label + ":" + (!delivery.flag ? -count : count);
                }
            }
            default -> {
                var owner = this.owner;
                var delivery = owner.delivery;
                label = owner.getDescription();
                if (delivery != null) {
                    int count = delivery.step;
                    label = label + ":" + (!delivery.flag ? -count : count);
                }
            }
        }

        return label;
    }
}
