package app.connection;

/**
 * A value known only by its name, kept where no constant of that name exists. Equal names give
 * equal values.
 */
public abstract class CachedValue {
    public final String name;

    public CachedValue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && name.equals(((CachedValue) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
