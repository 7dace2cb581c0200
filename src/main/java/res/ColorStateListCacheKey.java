package res;

import android.content.res.Resources;

import java.util.Objects;

/**
 * The key of cached colour state lists: the resources and the theme they were inflated with.
 */
public final class ColorStateListCacheKey {
    public final Resources resources;
    public final Resources.Theme theme;

    public ColorStateListCacheKey(Resources resources, Resources.Theme theme) {
        this.resources = resources;
        this.theme = theme;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ColorStateListCacheKey)) {
            return false;
        }
        ColorStateListCacheKey other = (ColorStateListCacheKey) o;
        return resources.equals(other.resources) && Objects.equals(theme, other.theme);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resources, theme);
    }
}
