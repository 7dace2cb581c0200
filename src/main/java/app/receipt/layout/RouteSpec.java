/*
 * Describes a route to an app: package name, label, flag values, an Identifier, an environment
 * mode, optional target apps and a suffix. The full constructor validates the targets, rejecting
 * null entries and repeated full names, then derives the mode and suffix from them when they are
 * not given. The char[] constructor turns hex characters into flag values and passes no targets or
 * label. equals compares every field, including flag contents, while hashCode uses a subset of
 * them.
 */
package app.receipt.layout;

import app.helper.DbUtility;
import app.payment.AppIdentifier;
import app.payment.Environment2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import text.util.StringUtils;
import support.collections.Collections2;
import support.types.ObjectUtils;

public final class RouteSpec
{

    public final String suffix;
    public final Environment2 mode;
    public final List targets;
    public final String packageName;
    public final Identifier identifier;
    public final int[] flags;
    public final String appLabel;

    /**
     * Flags are converted with DbUtility.hexToBytes. With no targets and no label, the mode
     * becomes env or ANY and the suffix comes from whiteLabelName(null).
     */
    public RouteSpec(String packageName, String appLabel, char[] flags, DefaultIdentifier identifier, Environment2 env
    )
    {
        this(packageName, appLabel, DbUtility.hexToBytes(flags), identifier, env, null, null);
    }

    /**
     * Order matters: targets are checked and stored before mode and suffix are derived, because
     * both read this.targets.
     */
    public RouteSpec(String packageName, String appName, int[] flags, Identifier identifier, Environment2 env
         , Collection<AppIdentifier> targets, String label)
    {
        Object key;
        this.packageName = packageName;
        this.appLabel = appName;
        this.flags = flags;
        this.identifier = identifier;
        List<AppIdentifier> list = null;
        if (targets != null)
        {
            list = Collections2.copyOf(targets);
            // Null entries are rejected before grouping, so every id that reaches the loop below
            // is non-null.
            if (list.contains(null))
            {
                throw new IllegalArgumentException("target apps cannot contain null");
            }
            int inputSize = list.size();
            {
                // group by package name to detect duplicates
                LinkedHashMap map = new LinkedHashMap();
                for (Object o : list) {
                    AppIdentifier id = (AppIdentifier) o;
                    key = id != null ? id.fullName : null;

                    List l = (java.util.List) map.get(key);
                    if (l == null) {
                        l = new ArrayList();
                        //noinspection unchecked
                        map.put(key, l);
                    }
                    //noinspection unchecked
                    ((List<? super Object>) (Object) (l)).add(o);
                }
                if (inputSize != map.keySet().size()) {
                    throw new IllegalArgumentException(
                            "duplicate package name: " + (list));
                }
            }
        }
        this.targets = list;
        // An explicit env wins. Otherwise exactly one target lends its environment, and no
        // targets, an empty list or several targets give ANY.
        this.mode = env != null ? env : this.targets != null && this.targets.size() == 0x1 ?
            ((AppIdentifier) Collections2.first(this.targets)).environment : Environment2.ANY;
        String result = null;
        // A null label, or one that normalizeTrim turns into null, leaves result null, so the
        // suffix falls back to whiteLabelName.
        if (label != null) {
            String normalizedSuffix =
                DbUtility.normalizeTrim(label);

            if (normalizedSuffix != null) {
                result = DbUtility.checkLabel(normalizedSuffix, null);
                // Each target's variant is compared with the checked label, and a match throws
                // with both values in the message.
                if (this.targets != null) {
                    for(Object target:this.targets){
                        AppIdentifier target2 = (AppIdentifier) target;
                        if (ObjectUtils.equal(target2.variant, result)){
                            throw new IllegalArgumentException(
                                    "target app variant and label overlap: " + (target2) + " !~ " + (result));
                        }
                    }
                }
            }
        }
        // The suffix is the checked label when there is one, otherwise it is derived by
        // DbUtility.whiteLabelName from the targets, which may be null.
        this.suffix = result != null ? result  : DbUtility.whiteLabelName(this.targets);

    }

    @Override
    public boolean equals(Object obj) {
        if ((!(obj instanceof RouteSpec))) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        RouteSpec other = (RouteSpec) obj;
        // mode is compared by reference and flags by content through Arrays.equals; the remaining
        // fields use null-tolerant equality.
        return ObjectUtils.equal(packageName, other.packageName)
                && ObjectUtils.equal(appLabel, other.appLabel)
                && mode == other.mode
                && ObjectUtils.equal(identifier, other.identifier)
                && ObjectUtils.equal(targets, other.targets)
                && ObjectUtils.equal(suffix, other.suffix)
                && Arrays.equals(flags, other.flags);
    }

    @Override
    public int hashCode() {
        // targets and flags are left out, but every hashed field is also compared in equals, so
        // equal specs still share a hash.
        return Objects.hash(packageName, appLabel, identifier,
                mode, suffix);
    }

    @Override
    public String toString() {
        // Shows the label once when the package name and label are equal, so package "a", label
        // "b" and identifier X give "a-b:X", but "b", "b" give "b:X".
        String id11 = ObjectUtils.equal(packageName, appLabel) ? appLabel + ":" + identifier
            : packageName + "-" + appLabel + ":" + identifier
             ;
        // Mode is appended only when it is not ANY, targets only when present, and ":suffix" only
        // when there is a suffix.
        return StringUtils.concat( targets == null ?
                (mode !=Environment2.ANY ? id11 + "=>" + mode : id11) :
                mode != Environment2.ANY ? id11 + "=>" + mode + ":" + targets :
                        id11 + "=>" + targets, suffix != null ? ":" + suffix : "");
    }
}
