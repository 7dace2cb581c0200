package app.notification;

/**
 * Told when the user changed the rating of a rating bar.
 */
public interface RatingChangedListener {
    void onRatingChanged();
}
