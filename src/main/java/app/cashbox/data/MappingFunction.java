package app.cashbox.data;

import androidx.annotation.NonNull;

import com.calderex.phoneposapi.personalisationapi.data.OtpServiceType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.function.Function;

/**
 * kind 0 yields the referenced Document2, or null once it is collected. Kind 1 yields the enum
 * name. Other kinds return a new empty list and ignore the argument.
 */
public final class MappingFunction implements Function {

public final int kind;

public MappingFunction(int i) {
    this.kind = i;
}

@Override
public final Object apply(@NonNull Object obj) {
    switch (this.kind) {
        case 0:
            return (Document2) ((WeakReference) obj).get();
        case 1:
            return ((OtpServiceType) obj).name();
        case 2:
            return new ArrayList();
        case 3:
            return new ArrayList();
        case 4:
            return new ArrayList();
        default:
            return new ArrayList();
    }
}
}
