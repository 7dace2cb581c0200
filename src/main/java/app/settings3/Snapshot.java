/*
 * Immutable pair of revision and stamp, replaced as a whole when a task's state changes. Equality
 * and hash code use both fields, so two snapshots of revision 0 with equal stamps are equal, and
 * toString gives Snapshot[revision=0, stamp=...].
 */
package app.settings3;

import time.DateTime;

import java.util.Objects;
import java.util.StringJoiner;

public final class Snapshot {
    public final int revision;
    public final DateTime stamp;

    public Snapshot(int revision, DateTime stamp) {
        this.revision = revision;
        this.stamp = stamp;
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof Snapshot)) return false;

        Snapshot other = (Snapshot) o;
        return (this.revision == other.revision) &&
                Objects.equals(this.stamp, other.stamp);
    }

    @Override
    public int hashCode() {
        return 31*Integer.hashCode(revision) + Objects.hashCode(stamp);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", Snapshot.class.getSimpleName() + "[", "]")
                .add("revision=" + revision)
                .add("stamp=" + stamp)
                .toString();
    }
}
