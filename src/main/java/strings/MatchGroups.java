package strings;

import java.util.Collections;
import java.util.List;

/**
 * The groups of a regular expression match, by number; group 0 is the whole match and a group
 * that did not take part is null.
 */
public final class MatchGroups {
    private final List<String> groups;

    public MatchGroups(List<String> groups) {
        this.groups = Collections.unmodifiableList(groups);
    }

    public Object get(int index) {
        return groups.get(index);
    }

    public int size() {
        return groups.size();
    }

    @Override
    public String toString() {
        return groups.toString();
    }
}
