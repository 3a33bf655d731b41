/*
 * Drives ScreenActivity under Robolectric: its vertical brightness slider, the two controls that
 * close it with RESULT_OK, the auto-off alarm and its close receiver, and the settings button
 * shown without a camera flash.
 */
package app.real.flashlight;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ScreenActivityTest extends AppTest {

    ScreenActivity screen() {
        return start(ScreenActivity.class, null).get();
    }

    @Test
    public void sliderSetsTheWindowBrightnessThenTheSystemOneOnRelease() {
        ScreenActivity a = screen();
        VerticalSeekBar bar = a.findViewById(R.id.vertical_seekbar);
        // Touching three quarters of the way down the bar must give a window brightness of 0.25,
        // so the bar counts from its bottom; the 63 expected later equals 0.25 × 255 = 63.75 with
        // the fraction dropped.
        float y = bar.getHeight() * 0.75f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        assertEquals(0.25f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        // Before ACTION_UP the system setting must not yet hold 63, so it is written only on
        // release; -1 is what getInt returns when the setting is absent.
        assertNotEquals(63, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, y, 0));
        assertEquals(63, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void backButtonAndTapReturnOk() {
        for (int id : new int[]{R.id.back_button, R.id.bttn_linearlay}) {
            ScreenActivity a = screen();
            a.findViewById(id).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void theAutoOffAlarmClosesItThroughOneReceiverThatGoesWithIt() throws Exception {
        // After a pause and resume exactly one close receiver may be registered, so resuming must
        // not add another.
        ActivityController<ScreenActivity> c = start(ScreenActivity.class, null).pause().resume();
        assertEquals(1, closeReceivers());
        // Fires the auto-off alarm's pending intent by hand; the idle that follows lets it reach
        // the receiver before finishing is checked.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        idle(0);
        assertTrue(c.get().isFinishing());
        // Destroying the activity must unregister its close receiver too.
        c.pause().stop().destroy();
        assertEquals(0, closeReceivers());
    }

    long closeReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("app.real.flashlight.closescreen")).count();
    }

    @Test
    public void withoutFlashItOffersTheSettings() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        ScreenActivity a = screen();
        View settings = a.findViewById(R.id.bttn_sttngs_screen);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        assertEquals(SttngsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
