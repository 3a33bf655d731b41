/*
 * Full-screen activity that keeps the display on and lets the user set its brightness with a
 * vertical seek bar. The bar changes this window's brightness while it is dragged and writes the
 * system brightness when it is released. On each resume, if the "off_tout" preference is at most
 * 60 minutes, it schedules an alarm to AutoOffAlarmReceiver, whose close-screen broadcast finishes
 * the activity. The back button, the button layout and the system back key all leave through
 * backToMain.
 */
package app.real.flashlight;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ScreenActivity extends Activity {

    /**
     * Last brightness fraction (0..1) set by onProgressChanged and read by onStopTrackingTouch. It
     * starts at 0, because the setProgress call in onCreate runs before the listener is attached.
     */
    float BackLightValue;
    SharedPreferences prefs;
    BroadcastReceiver closeScreenReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        // The timeout is in minutes and defaults to 5. Values above 60 schedule no alarm and
        // register no close receiver.
        int time = prefs.getInt("off_tout", 5);
        if (time <= 60) {
            Intent intentReceiver = new Intent(this, AutoOffAlarmReceiver.class);
            // Request code 0 with the same intent gives the same PendingIntent on every resume, so
            // AlarmManager replaces the earlier alarm instead of adding a second one.
            PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(this, 0, intentReceiver, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Converts minutes to milliseconds, e.g. 5 gives 300000, so the alarm fires five
            // minutes after this resume.
            int value = time * 60000;
            // Before KitKat, set() is exact. From KitKat on, set() may be batched, so setExact is
            // used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + value, pendingIntentAlarm);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + value, pendingIntentAlarm);
            } else {
                // From Marshmallow on, setExactAndAllowWhileIdle lets the alarm fire even while
                // the device is in Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + value, pendingIntentAlarm);
            }
            // Finishes this screen when AutoOffAlarmReceiver sends "closescreen". The receiver is
            // registered on the first resume only and unregistered in onDestroy.
            if (closeScreenReceiver == null) {
                closeScreenReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent i) {
                        ScreenActivity.this.finish();
                    }
                };
                this.registerReceiver(closeScreenReceiver, new IntentFilter("app.real.flashlight.closescreen"));
            }
        }

    }

    @Override
    protected void onDestroy() {
        // The receiver is null when no resume had a timeout of 60 or less, so it is unregistered
        // only if it was registered.
        if (closeScreenReceiver != null)
            this.unregisterReceiver(closeScreenReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Button backBtn = findViewById(R.id.back_button);

        // Without a camera flash, a settings button is shown and the back button gets the
        // screen-off background.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Button settingsBtn = findViewById(R.id.bttn_sttngs_screen);
            settingsBtn.setVisibility(View.VISIBLE);
            settingsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenActivity.this.finish();
                    // The activity is finished before the settings screen starts, and
                    // overridePendingTransition(0, 0) removes the transition animation.
                    Intent intent = new Intent(ScreenActivity.this, SttngsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            });
            backBtn.setBackgroundResource(R.drawable.screen_off_button);
        }


        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //make fullscreen and hide nav bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // The button and its surrounding layout both react to taps with the same exit path.
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backToMain();
            }
        });
        LinearLayout layoutbtns = findViewById(R.id.bttn_linearlay);
        layoutbtns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMain();
            }
        });

        VerticalSeekBar verticalSeekBar = findViewById(R.id.vertical_seekbar);
        int currentBackLight = 0;
        try {
            // System brightness is 0..255. If the setting is missing, the bar starts at 0.
            currentBackLight = Settings.System.getInt(
                    getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Scales 0..255 to the bar's 0..100 with integer division, e.g. 128 * 100 / 255 = 50.
        verticalSeekBar.setProgress(currentBackLight * 100 / 255);
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Progress 50 becomes 0.5. Setting screenBrightness on the window attributes
                // changes only this window, not the system setting.
                BackLightValue = (float) progress / 100;
                WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
                layoutpars.screenBrightness = BackLightValue;
                getWindow().setAttributes(layoutpars);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Maps the fraction back to 0..255, e.g. 0.5 gives 127. Writing Settings.System
                // needs the WRITE_SETTINGS permission.
                int finalBackLight = (int) (BackLightValue * 255);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, finalBackLight);
            }
        });
    }


    public void backToMain() {
        // Returns RESULT_OK with an empty intent to the caller, then closes with no exit
        // animation.
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the on-screen back controls.
        backToMain();
    }
}
