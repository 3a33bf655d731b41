/*
 * Exercises the settings screen under Robolectric: saved preferences, rows hidden without a camera
 * flash, the auto-off, palette and rating dialogs, share and link intents, the ad-removal answers,
 * and the way back to the main screen. Dialogs are opened by the shared click helper with a row's
 * string resource, read back as ShadowDialog's latest dialog and confirmed with their positive
 * button.
 */
package app.real.flashlight;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SttngsActivityTest extends AppTest {

    SttngsActivity settings() {
        return start(SttngsActivity.class, null).get();
    }

    AlertDialog dialog(SttngsActivity a, int row) {
        // Idling after the click lets the dialog it opens be shown before the latest one is taken.
        click(a.findViewById(android.R.id.content), row);
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void rowsAndCheckBoxesSaveTheirPreferences() {
        // Gives the shadow media player a 100 ms tick sound with no preparation delay, so it has
        // media information for that source when cb_sound is clicked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://app.real.flashlight/" + R.raw.sound_tick),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        SttngsActivity a = settings();
        for (int id : new int[]{R.id.sttng_auto_on, R.id.sttng_ghost, R.id.sttng_vibro, R.id.cb_sound}) a.findViewById(id).performClick();
        // Each read uses the opposite of the expected value as its default, so a key that was
        // never saved fails.
        assertFalse(prefs.getBoolean("auto_on", true));
        assertFalse(prefs.getBoolean("persistence", true));
        assertFalse(prefs.getBoolean("vibro_fback", true));
        assertTrue(prefs.getBoolean("sound_pref", false));
        // Three of the four clicks must log an analytics event, which the Firebase stub writes
        // under this tag.
        assertEquals(3, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    @Test
    public void withoutFlashTheAutoOnAndPersistenceRowsAreHidden() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        SttngsActivity a = settings();
        assertEquals(View.GONE, a.findViewById(R.id.sttng_auto_on).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sttng_ghost).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sttng_vibro).getVisibility());
    }

    @Test
    public void autoOffDialogSetsThePeriodUpToInfinity() {
        SttngsActivity a = settings();
        for (String[] set : new String[][]{{"10", "10 min"}, {"61", "\u221E"}}) {
            AlertDialog d = dialog(a, R.string.auto_off_title);
            ((SeekBar) d.findViewById(R.id.tmout_seekbar)).setProgress(Integer.parseInt(set[0]) - 1);
            // The seek bar set just above is zero-based: progress 9 picks 10 minutes and progress
            // 60 picks 61, the top, shown as infinity.
            assertEquals(set[1], ((TextView) d.findViewById(R.id.tv_custom_tmout)).getText().toString());
            confirm(d);
            assertEquals(Integer.parseInt(set[0]), prefs.getInt("off_tout", 0));
            String shown = set[0].equals("61") ? "\u221E" : set[0];
            assertEquals("Light off after " + shown + " min", ((TextView) a.findViewById(R.id.offtimer_dscrptn)).getText().toString());
        }
    }

    @Test
    public void paletteChoiceColoursTheMainScreen() {
        shadowOf(dialog(settings(), R.string.palette_title).getListView()).performItemClick(2);
        assertEquals(2, prefs.getInt("palette", 0));
        assertEquals(app.getColor(R.color.palette_forest), ((ColorDrawable) main().findViewById(R.id.backroundLay).getBackground()).getColor());
    }

    @Test
    public void highRatingOpensTheStorePageAndALowOneAnEmail() {
        SttngsActivity a = settings();
        // Each pair is a star rating and the address that confirming it must open: 5 stars the
        // store page, 2 stars a mail draft.
        for (Object[] rated : new Object[][]{{5f, "market://details?id=app.real.flashlight"}, {2f, "mailto:feedback@support.example"}}) {
            AlertDialog d = dialog(a, R.string.rate_title);
            // The rating bar is reached as the second child of the parent of the description text,
            // which is found by its string.
            View text = find(d.getWindow().getDecorView(), a.getString(R.string.rate_dscrptn));
            ((RatingBar) ((ViewGroup) text.getParent()).getChildAt(1)).setRating((Float) rated[0]);
            confirm(d);
            assertEquals(rated[1], shadowOf(a).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void shareAndLinksStartTheirIntents() {
        SttngsActivity a = settings();
        click(a.findViewById(android.R.id.content), R.string.share);
        // The share intent travels inside a chooser, so it is read from the started intent's
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=app.real.flashlight"));
        click(a.findViewById(android.R.id.content), R.string.page);
        assertEquals("https://social.example/lamp.page/", shadowOf(a).getNextStartedActivity().getDataString());
        click(a.findViewById(android.R.id.content), R.string.other_app);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("id=com.star.music"));
    }

    @Test
    public void removingAdsAnswersUnpaid() {
        // Only created, never started, so remove-ads must report the purchase service as not ready
        // and the purchased image stays hidden.
        SttngsActivity a = Robolectric.buildActivity(SttngsActivity.class).create().get();
        click(a.findViewById(android.R.id.content), R.string.remove_ads);
        idle(0);
        assertEquals("Purchasing Service is not ready ...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.purchased_img).getVisibility());

        // AsyncTasks now run at once on the calling thread, so the settings screen started next
        // can reach readyToPurchase after idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SttngsActivity ready = settings();
        idle(0);
        assertTrue(ready.readyToPurchase);
        click(ready.findViewById(android.R.id.content), R.string.remove_ads);
        click(ready.findViewById(android.R.id.content), R.string.consume);
        // The count includes the not-ready toast shown earlier, so remove-ads and consume on the
        // ready screen must show none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(prefs.getBoolean("noads_prchsd", true));
        assertEquals(View.GONE, ready.findViewById(R.id.purchased_img).getVisibility());
    }

    @Test
    public void backAndHomeReturnToTheMainScreenWithoutAutoOn() {
        SttngsActivity a = settings();
        a.onBackPressed();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("sttngs_back", false));
        SttngsActivity b = settings();
        shadowOf(b).clickMenuItem(android.R.id.home);
        assertTrue(b.isFinishing());
        // Home must start the same intent as back; toString is compared because Intent does not
        // override equals.
        assertEquals(back.toString(), shadowOf(b).getNextStartedActivity().toString());

        start(MainActivity.class, back);
        // Coming back from settings, the main screen must not pass auto_on to the service it
        // starts.
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("auto_on"));
    }
}
