package androidx.fragment.app;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.arch.core.util.Function;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A fragment's activity-result registration: run (or a) registers the contract and callback with
 * the registry that the provider gives and stores the launcher in the reference. A fragment runs it
 * once attached.
 */
public final class y_2 implements Runnable {
    private static final AtomicInteger nextRequestCode = new AtomicInteger();

    public final Fragment fragment;
    public final Function registryProvider;
    public final AtomicReference reference;
    public final ActivityResultContract contract;
    public final ActivityResultCallback callback;

    public y_2(Fragment fragment, Function registryProvider, AtomicReference reference, ActivityResultContract contract,
               ActivityResultCallback callback) {
        this.fragment = fragment;
        this.registryProvider = registryProvider;
        this.reference = reference;
        this.contract = contract;
        this.callback = callback;
    }

    public void a() {
        String key = "fragment_" + fragment.getClass().getName() + "_rq#" + nextRequestCode.getAndIncrement();
        ActivityResultRegistry registry = (ActivityResultRegistry) registryProvider.apply(null);
        reference.set(registry.register(key, fragment, contract, callback));
    }

    @Override
    public void run() {
        a();
    }
}
