package anim;

/**
 * Told when an animation starts and when it ends.
 */
public interface AnimationCallback {

    void onAnimationStart();

    void onAnimationEnd();
}
