/*
 * Shows a rating prompt based on a counter kept in its own preferences file. Each showAfter call
 * raises the stored count. Once the count passes the threshold, and either the stored "disabled"
 * flag is unset or force mode is on, show() builds the dialog in code from a text view and a
 * five-star bar. The dialog object is its own click listener, so onClick reads the bar from the
 * latest show() and routes the rating by upperBound. The neutral "never" button only stores the
 * flag.
 */
package app.real.flashlight.ratedialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import app.real.flashlight.R;

/**
 * A dialog with a title, a text and five stars. Confirming sends a rating at or above the upper
 * bound to the ReviewListener and a lower one to the NegativeReviewListener, or, without one, to an
 * e-mail to the support address.
 */
public class FiveStarsDialog implements DialogInterface.OnClickListener {
    private static final String PREFS_NAME = "five_stars_dialog";

    private final Context context;
    private final String supportEmail;
    private final SharedPreferences prefs;
    /**
     * Both may stay null; they go straight into the text view and the dialog title, and title is
     * also used as the e-mail subject.
     */
    private String rateText, title;
    private boolean forceMode, showNeverButton = true;
    /**
     * A rating equal to the bound counts as positive: with the default 3, three to five stars go
     * to the ReviewListener and zero to two go to the negative path.
     */
    private int upperBound = 3;
    private NegativeReviewListener negativeReviewListener;
    private ReviewListener reviewListener;
    private RatingBar ratingBar;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * In force mode the dialog shows even after "never".
     */
    public FiveStarsDialog setForceMode(boolean forceMode) {
        this.forceMode = forceMode;
        return this;
    }

    public FiveStarsDialog showNeverButton(boolean showNeverButton) {
        this.showNeverButton = showNeverButton;
        return this;
    }

    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener listener) {
        this.negativeReviewListener = listener;
        return this;
    }

    public FiveStarsDialog setReviewListener(ReviewListener listener) {
        this.reviewListener = listener;
        return this;
    }

    /**
     * Counts this call and shows the dialog once the count passes numberOfAccess; -1 shows it at
     * once.
     */
    public void showAfter(int numberOfAccess) {
        // The count grows on every call, even while the dialog is disabled. With showAfter(5) the
        // dialog first appears on the sixth call, and on every call after that until "never" is
        // chosen.
        int count = prefs.getInt("count", 0) + 1;
        prefs.edit().putInt("count", count).apply();
        if (count > numberOfAccess && (forceMode || !prefs.getBoolean("disabled", false))) {
            show();
        }
    }

    private void show() {
        TextView text = new TextView(context);
        text.setText(rateText);
        ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        // A step of 1 keeps the rating whole, so the int cast in onClick loses nothing.
        ratingBar.setStepSize(1);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The "back" button has a null listener, so it only dismisses the dialog and changes
        // neither the count nor the flag.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.back, null);
        if (showNeverButton) builder.setNeutralButton(R.string.never, this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            prefs.edit().putBoolean("disabled", true).apply();
            return;
        }
        int stars = (int) ratingBar.getRating();
        if (stars >= upperBound) {
            // With no ReviewListener set, a positive rating is dropped.
            if (reviewListener != null) reviewListener.onReview(stars);
        } else if (negativeReviewListener != null) {
            negativeReviewListener.onNegativeReview(stars);
        } else {
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail));
            email.putExtra(Intent.EXTRA_SUBJECT, title);
            context.startActivity(email);
        }
    }
}
