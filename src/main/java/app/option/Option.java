/*
 * Option is an immutable key made of a string id and a required value class. Two options are equal
 * only when both the id and the class match, and hashCode mixes the same two fields so that equal
 * options hash alike.
 */
package app.option;

public final class Option {
    public final String id;
    public final Class valueClass;

    /**
     * A null valueClass is rejected with NullPointerException; id is stored without a check.
     */
    public Option(final Class valueClass, final String id) {
        this.id = id;
        if (valueClass != null) {
            this.valueClass = valueClass;
        } else {
            throw new NullPointerException("Null valueClass");
        }
    }

    @Override  // java.lang.Object
    public final boolean equals(final Object o) {

        // obj is the same (memory/reference)
        if (o == this) {
            return true;
        }

        if (o instanceof Option) {
            Option option = (Option) o;
            return this.id.equals(option.id) && this.valueClass.equals(option.valueClass);
        }

        return false;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 1000003 and then XORs in a field hash, so the order of fields
        // changes the result.
        int hash = 1;

        hash *= 1000003;
        hash ^= id.hashCode();

        hash *= 1000003;
        hash ^= valueClass.hashCode();

        hash *= 1000003;
        return hash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Option{id=");
        String idText = id;
        StringBuilder withId = builder.append(idText).append(", valueClass=");
        // The token part always prints as null.
        builder = withId.append(valueClass).append(", token=");
        Object token = null;
        return builder.append(token).append('}').toString();
    }
}
