/*
 * Mutable serializable object box whose kind, fixed at construction, picks the toString cast:
 * Serializable for kind 0 and EccBlockGroup otherwise.
 */
package support.types;

import app.ecc.EccBlockGroup;
import java.io.Serializable;

public final class ObjectHolder implements Serializable {

    public Object value;

    public final int kind;

    @Override
    public String toString() {
        switch(kind) {
            case 0:
                return String.valueOf((Serializable)this.value);
            default:
                return String.valueOf((EccBlockGroup)this.value);
        }
    }

    public ObjectHolder(int kind) {
        this.kind = kind;
    }
}
