package androidx.lifecycle;

/**
 * The view model that a view model factory creates for a registered initializer; it holds no state.
 */
public class m0 extends p0_2 {
}
