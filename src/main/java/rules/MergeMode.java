/*
 * Provides the merge style at priority 150, with ALL as an alias of the same instance.
 */
package rules;

public final class MergeMode extends Style {

    public static final MergeMode MERGE = new MergeMode("merge",150,0);

    public static final MergeMode ALL = MERGE;

    public MergeMode(String name, int priority, int flags) {
        super(name,priority,flags);
    }
}
