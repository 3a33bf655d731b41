/*
 * Drives MainActivity together with a real TorchService through the shadowed framework. A test
 * starts the activity, runs the service intent it started, then uses the switch, picker or
 * buttons. It checks the torch, the views, saved preferences, alarms, started activities and the
 * ad and analytics logs. The activity and service talk over the shared bus, so a switch change
 * reaches the torch within the same call.
 */
package app.real.flashlight;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import app.real.flashlight.bus.ShutdownEvent;
import app.real.flashlight.service.TorchService;
import me.xiaopan.switchbutton.SwitchButton;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    SwitchButton switcher(MainActivity a) {
        return a.findViewById(R.id.switcher);
    }

    String label(MainActivity a) {
        return ((TextView) a.findViewById(R.id.off_timer_tv)).getText().toString();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    int drawable(ImageView view) {
        // Returns the resource id a drawable was created from, so icons can be compared with
        // R.drawable and R.mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsTheMainScreenInThePaletteColour() {
        // Index 1 selects PALETTE_COLORS[1], the ocean colour, for the background.
        prefs.edit().putInt("palette", 1).apply();
        MainActivity a = main();
        assertEquals(app.getColor(R.color.palette_ocean), ((ColorDrawable) a.findViewById(R.id.backroundLay).getBackground()).getColor());
        assertNotNull(find(a.findViewById(android.R.id.list), "0"));
        assertNotNull(a.findViewById(R.id.bttn_screen));
        assertNotNull(a.findViewById(R.id.bttn_sttngs));
        // A first launch stores a non-zero first_start and leaves the no-ads flag unset.
        assertNotEquals(0, prefs.getLong("first_start", 0));
        assertFalse(prefs.getBoolean("noads_prchsd", false));
    }

    @Test
    public void withoutFlashTheScreenLightOpens() {
        // Without the flash feature, the activity finishes at once and hands over to
        // ScreenActivity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity a = start(MainActivity.class, null).get();
        assertTrue(a.isFinishing());
        assertEquals(ScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoOnStartsTheServiceInTheSavedMode() {
        MainActivity a = main();
        // With no preferences set, the started service intent asks for auto-on in mode 1 with
        // persistence, and the switch already shows on.
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra("auto_on", false));
        assertEquals(1, started.getIntExtra("mode", -1));
        assertTrue(started.getBooleanExtra("persistence", false));
        assertTrue(switcher(a).isChecked());
        // The light comes on only once the service actually handles that intent.
        runService(started);
        assertTrue(torch());
    }

    @Test
    public void switchTurnsTheLightOnAndOff() {
        prefs.edit().putBoolean("auto_on", false).apply();
        MainActivity a = main();
        // The service must be running and registered on the bus for the switch to reach it.
        runService(shadowOf(app).getNextStartedService());
        assertFalse(torch());

        switcher(a).setChecked(true);
        assertTrue(torch());
        assertEquals(R.drawable.ic_led_on, drawable(a.findViewById(R.id.led_image)));
        // Turning on vibrates for 25 ms, keeps the screen on, starts the default five-minute
        // countdown and schedules the off alarm. Turning off undoes each of these and shows an
        // interstitial.
        assertEquals(25, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("05:00", label(a));
        assertNotNull(alarms().peekNextScheduledAlarm());

        switcher(a).setChecked(false);
        assertFalse(torch());
        assertEquals(R.drawable.ic_led_off, drawable(a.findViewById(R.id.led_image)));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(l -> l.msg.startsWith("show")));
    }

    @Test
    public void grantedCameraPermissionTurnsTheLightOn() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> c = start(MainActivity.class, null);
        MainActivity a = c.get();
        assertFalse(switcher(a).isChecked());
        switcher(a).setChecked(true);
        // Request code 0 is the one PermissionUtils.requestCameraPermission uses.
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered between pause and resume, as after the system prompt, and the
        // switch is on afterwards.
        c.pause();
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        c.resume();
        assertTrue(switcher(a).isChecked());
        assertEquals(R.drawable.ic_led_on, drawable(a.findViewById(R.id.led_image)));
    }

    @Test
    public void deniedCameraPermissionLeavesTheLightOffAndDeniedForGoodOffersTheSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity a = main();
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // While a rationale may still be shown, a denial only resets the switch and opens no
        // dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        switcher(a).setChecked(true);
        a.onRequestPermissionsResult(0, camera, denied);
        assertFalse(switcher(a).isChecked());
        assertNull(ShadowDialog.getLatestDialog());

        // Once the permission is denied for good, the dialog that appears leads to the app's
        // details page in system settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        a.onRequestPermissionsResult(0, camera, denied);
        assertFalse(switcher(a).isChecked());
        shadowOf(a).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted before the started activity is read.
        idle(0);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:app.real.flashlight", settings.getDataString());
    }

    @Test
    public void pickerSelectsTheCentredItemAndSendsItsMode() {
        MainActivity a = main();
        runService(shadowOf(app).getNextStartedService());
        SnappingRecyclerView list = a.findViewById(android.R.id.list);
        // Scrolling one list width and idling for 2 s lets the scroll, the snap in
        // onScrollStateChanged and the selection settle.
        list.smoothScrollBy(list.getWidth(), 0);
        idle(2000);

        TextView picked = (TextView) find(list, "1");
        assertEquals(app.getColor(R.color.green_highlight), picked.getCurrentTextColor());
        boolean lit = torch();
        idle(500);
        // Label 1 is mode 2, whose pattern is 500 ms on and 500 ms off, so 500 ms later the torch
        // state has flipped.
        assertNotEquals("label 1 strobes", lit, torch());
        a.onPause();
        // The saved picker position gives the mode: 2818 = 11 × 256 + 2, so 2818 % 11 = 2, the
        // mode of label 1.
        assertEquals(2818, prefs.getInt("svd_pos", 0));
        a.onResume();
    }

    @Test
    public void countdownTicksAndTheAlarmTurnsTheLightOff() throws Exception {
        long before = System.currentTimeMillis();
        MainActivity a = main();
        runService(shadowOf(app).getNextStartedService());
        // After 61 s of the five-minute countdown, 300 − 61 = 239 s remain, shown as 03:59.
        idle(61_000);
        assertEquals("03:59", label(a));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm falls five minutes after launch, with up to 10 s allowed for the test's own
        // run time.
        assertTrue(alarm.triggerAtTime - before >= 300_000 && alarm.triggerAtTime - before < 310_000);
        // Firing the alarm's PendingIntent turns both the light and the switch off.
        alarm.operation.send();
        idle(0);
        assertFalse(torch());
        assertFalse(switcher(a).isChecked());
    }

    @Test
    public void periodsOverAnHourShowInfinityAndSetNoAlarm() {
        // A period of 61, past the hour named in the test, still switches on at launch but shows ∞
        // and sets no alarm.
        prefs.edit().putInt("off_tout", 61).apply();
        MainActivity a = main();
        assertTrue(switcher(a).isChecked());
        assertEquals("\u221E", label(a));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void unfinishedCountdownResumesWithTheTimeLeft() {
        // Auto-on is off, but a light switched on two minutes ago is restarted with auto_on. That
        // leaves 300 − 120 = 180 s, shown as 02:5x because a few seconds have passed.
        prefs.edit().putBoolean("auto_on", false).putLong("last_on", System.currentTimeMillis() - 120_000).apply();
        MainActivity a = main();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("auto_on", false));
        assertTrue(switcher(a).isChecked());
        assertTrue(label(a).matches("02:5\\d"));
    }

    @Test
    public void batteryBadgeFollowsTheLevel() {
        MainActivity a = main();
        // With scale 100, each level is a percentage; the pairs test one level in each badge band.
        int[][] levels = {{90, R.mipmap.bat100}, {60, R.mipmap.bat80}, {45, R.mipmap.bat50}, {20, R.mipmap.bat_min}};
        for (int[] level : levels) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level[0]).putExtra(BatteryManager.EXTRA_SCALE, 100));
            idle(0);
            assertEquals(level[0] + "%", ((TextView) a.findViewById(R.id.bat_lvl_tv)).getText().toString());
            assertEquals(level[1], drawable(a.findViewById(R.id.bat_lvl_img)));
        }
    }

    @Test
    public void screenLightButtonStopsTheTorchAndComingBackSkipsAutoOnOnceWithAnAd() {
        ActivityController<MainActivity> c = start(MainActivity.class, null);
        MainActivity a = c.get();
        runService(shadowOf(app).getNextStartedService());
        a.findViewById(R.id.bttn_screen).performClick();
        // The screen-light button switches the torch off, stops the service and starts
        // ScreenActivity for a result.
        assertFalse(torch());
        assertEquals(TorchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent screen = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ScreenActivity.class.getName(), screen.getComponent().getClassName());

        // Cleared so that only logs written after returning from ScreenActivity are checked.
        ShadowLog.clear();
        c.pause().stop().restart().start();
        // The result arrives while the activity is started but not yet resumed, as on a real
        // return.
        shadowOf(a).receiveResult(screen, Activity.RESULT_OK, new Intent());
        c.resume();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(l -> l.msg.startsWith("show")));
        // Services started on the return are discarded, so the intent checked for a missing
        // auto_on extra is the one from the next restart.
        shadowOf(app).clearStartedServices();
        c.pause().stop().restart().start().resume();
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("auto_on"));
    }

    @Test
    public void settingsButtonStopsTheTorchAndOpensSettings() {
        MainActivity a = main();
        runService(shadowOf(app).getNextStartedService());
        a.findViewById(R.id.bttn_sttngs).performClick();
        assertFalse(torch());
        assertNull(alarms().peekNextScheduledAlarm());
        // The click is logged to analytics under the button's id name, before the activity
        // finishes and opens SttngsActivity.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("bttn_sttngs")));
        assertTrue(a.isFinishing());
        assertEquals(SttngsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCameraThatFailsShowsTheErrorAndClosesTheScreen() {
        // With camera "0" removed, no camera reports a flash. The service's lookup throws, and the
        // ShutdownEvent text starts with camera_error.
        shadowOf((android.hardware.camera2.CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        MainActivity a = main();
        runService(shadowOf(app).getNextStartedService());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.camera_error)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void persistenceKeepsTheServiceAndItsChangesReachIt() {
        ActivityController<MainActivity> c = start(MainActivity.class, null);
        // The intent has no extras, so the torch is on only because registering on the bus
        // delivered MainActivity's produced toggle state.
        TorchService service = runService(new Intent(app, TorchService.class)).get();
        assertTrue("@Produce hands the service the state", torch());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        c.pause().stop();
        // With persistence on, stopping the activity leaves the service running.
        assertNull(shadowOf(app).getNextStoppedService());

        c.restart().start().resume();
        // The preference change reaches the service, which leaves the foreground but keeps the
        // light on. The next stop of the activity then stops the service.
        prefs.edit().putBoolean("persistence", false).apply();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(torch());
        c.pause().stop();
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void interstitialLoadsFirstThenShowsAndReloads() {
        CustomApplication custom = (CustomApplication) app;
        custom.loadOrShowInterstAd();
        custom.loadOrShowInterstAd();
        // The first call loads and the second shows and starts a new load, giving three log lines
        // with the show in the middle.
        assertEquals(3, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").get(1).msg.startsWith("show"));
    }
}
