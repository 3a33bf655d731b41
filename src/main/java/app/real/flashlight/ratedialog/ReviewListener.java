package app.real.flashlight.ratedialog;

/**
 * Gets a rating at or above FiveStarsDialog's upper bound.
 */
public interface ReviewListener {
    void onReview(int stars);
}
