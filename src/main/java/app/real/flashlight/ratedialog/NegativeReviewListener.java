package app.real.flashlight.ratedialog;

/**
 * Gets a rating below FiveStarsDialog's upper bound.
 */
public interface NegativeReviewListener {
    void onNegativeReview(int stars);
}
