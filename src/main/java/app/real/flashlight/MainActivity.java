/*
 * Runs the main flashlight screen. An on/off switch and a snapping picker of eleven modes (SOS,
 * then 0 to 9) drive TorchService in two ways: through start and stop intents, and through
 * ToggleRequestEvent2 posts on the shared Otto bus. When the light goes on, a LinearTimer ring and
 * an AlarmManager alarm both count down an auto-off period taken from the "off_tout" preference;
 * periods over 60 minutes mean no auto-off. Preferences keep the auto-on and persistence flags,
 * the feedback flags, the picker position and the time the light went on, so a recreated activity
 * can resume a countdown that is still running. The lifecycle methods set things up and take them
 * down in pairs: onCreate builds views and the timer, onStart may auto-start the service, onResume
 * registers the bus, receivers and switch listener, onPause removes them, and onStop stops the
 * service unless it is on and persistent.
 */
package app.real.flashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.real.flashlight.bus.BusProvider;
import app.real.flashlight.bus.PersistenceChangeEvent;
import app.real.flashlight.bus.ShutdownEvent;
import app.real.flashlight.bus.ToggleRequestEvent2;
import app.real.flashlight.service.TorchService;
import app.real.flashlight.util.PermissionUtils;
import app.real.flashlight.util.PrefsUtil;
import app.real.flashlight.util.ScreenUtils;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import io.github.krtkush.lineartimer.LinearTimer;
import io.github.krtkush.lineartimer.LinearTimerStates;
import io.github.krtkush.lineartimer.LinearTimerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.xiaopan.switchbutton.SwitchButton;

public class MainActivity extends Activity
        implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        LinearTimer.TimerListener {
    private final Bus bus = BusProvider.getBus();
    private SwitchButton switchButton;
    private LinearLayout batLevelLay;
    private TextView batLevelTv;
    private TextView offTimeTv;
    private ImageView batLevelImg;
    private SharedPreferences prefs;
    /**
     * Cached copies of preferences and state; switchEnabled is the single source of truth for
     * whether the light should be on, and onToggleClicked reads it after every change.
     */
    private boolean autoOn, persist, vibro, sound, cameraPermissionGranted, cameraPermissionDenied, switchEnabled;
    private Vibrator vibe;
    private ImageView ledIcon;
    private BroadcastReceiver batteryLevelReceiver, offFlashAfterTmoutReceiver;
    private BillingProcessor billingProcessor;
    private CustomApplication customApp;
    /**
     * Becomes true at the end of the first onResume, so the scroll to the saved position and the
     * first-launch ad only happen once per activity instance.
     */
    private boolean onCreateSUCCESS = false;
    /**
     * When set, the next onStart skips auto-on exactly once and then clears the flag; it is set
     * when coming back from settings or from ScreenActivity.
     */
    private boolean stopOnStartAutoON = false;
    final int REQ_CODE_SCREEN_BACK = 111;
    private MediaPlayer mediaPlayer;
    private Button screenFlashButton, sttngsButton;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Auto-off period in minutes; every check below treats values up to 60 as timed and larger
     * values as no timer.
     */
    private int offIntervalInMinutes = 5;
    /**
     * -1 means nothing has been picked yet; modes are always taken as this position modulo 11, the
     * number of labels from getSampleList.
     */
    private int LAST_SELECTED_POS = -1;
    /**
     * Starts at -2 so it can never equal LAST_SELECTED_POS before a drag has stored a real
     * position.
     */
    int prev_LAST_SELECTED_POS = -2;
    private String LOG_TAG = "MAIN_ACTIVITY";
    /**
     * True when the saved "last_on" time lies inside the current off period, meaning a countdown
     * from an earlier instance is still running.
     */
    private boolean OLD_TIMER_NOT_ENDED = false;

    private LinearTimer mLinearTimer;
    private LinearTimerView linearTimerView;

    private SnappingRecyclerView mSnappingRecyclerView;

    /**
     * Reports the camera as busy when Camera.open throws a RuntimeException; a camera that opens
     * successfully is released in the finally block, so this probe never keeps the camera.
     */
    public boolean isCameraInUse() {
        FirebaseCrash.log(LOG_TAG + " isCameraInUse()");

        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            return true;
        } finally {
            if (camera != null) camera.release();
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseCrash.log(LOG_TAG + " onStart()");
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Only before Android M is the camera probed; the probe is skipped while TorchService runs
        // in the foreground, because this app itself would then hold the camera.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && isCameraInUse() && !TorchService.isServiceRunningInForeground(MainActivity.this, TorchService.class)) {
            AlertDialog.Builder a_builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            a_builder.setTitle(getString(R.string.camera_busy_title));
            // The dialog cannot be cancelled, so the only way out is OK, which finishes the
            // activity; the return also stops the service from being started.
            a_builder.setCancelable(false);
            a_builder.setMessage(getString(R.string.camera_busy_message));
            a_builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            a_builder.show();
            return;
        }
        if (PermissionUtils.hasCameraPermissions(this)) {
            // Reads the saved position so the mode sent to the service matches the picker before
            // any new selection is made.
            LAST_SELECTED_POS = getPosFromPrefs();
            Intent torchService = new Intent(this, TorchService.class);
            if (!stopOnStartAutoON) {
                // Auto-on and an unfinished earlier countdown both switch the light on; setChecked
                // here runs before onResume installs the switch listener, so it does not call
                // onToggleClicked.
                if (autoOn) {
                    torchService.putExtra("auto_on", true);
                    // Mode is the position modulo 11; with the default saved position 2817 this
                    // gives 2817 - 11 * 256 = 1.
                    torchService.putExtra("mode", LAST_SELECTED_POS % 11);
                    switchEnabled = true;
                    switchButton.setChecked(switchEnabled);
                } else if (OLD_TIMER_NOT_ENDED) {
                    torchService.putExtra("auto_on", true);
                    torchService.putExtra("mode", LAST_SELECTED_POS % 11);
                    switchEnabled = true;
                    switchButton.setChecked(switchEnabled);
                }
            } else stopOnStartAutoON = false;

            // The persistence flag is sent with every start, even when auto_on is absent, so the
            // service always knows whether to outlive the activity.
            torchService.putExtra("persistence", persist);
            startService(torchService);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int width = sttngsButton.getWidth();
        // Half the settings button width, converted from pixels to dp, becomes the radius of the
        // timer ring so both circles share one size; this needs layout to be finished, which is
        // why it runs on focus change and not in onCreate.
        int radius = (int) ScreenUtils.convertPixelsToDp(width / 2, this);

        linearTimerView.setCircleRadiusInDp(radius);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       FirebaseCrash.log(LOG_TAG + " onCreate()");
        setContentView(R.layout.activity_main);
        /**
         *   returning from SttngsActivity: skip the auto-on in onStart().
         */
        boolean backFromSettings = getIntent().getBooleanExtra("sttngs_back", false);
        if (backFromSettings) stopOnStartAutoON = true;

        customApp = (CustomApplication) this.getApplication();
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored "first_start" of 0 marks the first launch: the launch time is recorded and
        // owned purchases are queried only then.
        if (prefs.getLong("first_start", 0) == 0) {
            prefs.edit().putLong("first_start", System.currentTimeMillis()).apply();
            FirebaseCrash.log(LOG_TAG + " first RUN, getPurchasedProducts()");
            getPurchasedProducts();
        }
        autoOn = prefs.getBoolean("auto_on", true);
        persist = prefs.getBoolean("persistence", true);
        vibro = prefs.getBoolean("vibro_fback", true);
        sound = PrefsUtil.getSoundOnOffPref(this);

        // Read again in onResume, because the settings screen can change it while this activity is
        // away.
        offIntervalInMinutes = prefs.getInt("off_tout", 5);



        // The MediaPlayer exists only when sound was enabled at creation; onToggleClicked uses it
        // only under the same flag.
        if (sound) {
            mediaPlayer = MediaPlayer.create(this, R.raw.sound_tick);
        }

        LinearLayout backgroundLayout = findViewById(R.id.backroundLay);
        backgroundLayout.setBackgroundResource(PrefsUtil.getPaletteResource(this));

        // Without a camera flash, the screen light is shown instead; finish is called, but the
        // rest of onCreate still runs for this instance.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            startActivity(new Intent(this, ScreenActivity.class));
            finish();
        }

        /**
         * init stuff :)
         */
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ledIcon = findViewById(R.id.led_image);
        switchButton = findViewById(R.id.switcher);
        batLevelLay = findViewById(R.id.bat_lvl_lay);
        batLevelTv = findViewById(R.id.bat_lvl_tv);
        offTimeTv = findViewById(R.id.off_timer_tv);
        batLevelImg = findViewById(R.id.bat_lvl_img);
        batLevelLay.setVisibility(View.INVISIBLE);

        linearTimerView = findViewById(R.id.linearTimer);

        // A missing "last_on" reads as 0, which makes the elapsed time huge, so no earlier
        // countdown is taken to be running.
        final long lastOnTime = prefs.getLong("last_on", 0);
        final long turnedOnPeriod = System.currentTimeMillis() - lastOnTime;

        // Example: a 5 minute period is 300000 ms, so anything switched on less than 300000 ms ago
        // counts as an unfinished countdown.
        OLD_TIMER_NOT_ENDED = turnedOnPeriod < (this.offIntervalInMinutes * 60 * 1000);
        if (persist && OLD_TIMER_NOT_ENDED) {
            // The ring is pre-filled in proportion to time already used: with 120000 ms used of
            // 300000 ms, 360 * 120000 / 300000 = 144 degrees, and the timer runs for the remaining
            // 180000 ms.
            final long preFillAngle = 360 * turnedOnPeriod / (offIntervalInMinutes * 60 * 1000);

            mLinearTimer = new LinearTimer.Builder()
                    .linearTimerView(linearTimerView)
                    .duration(offIntervalInMinutes * 60 * 1000 - turnedOnPeriod)
                    .preFillAngle(preFillAngle)
                    .timerListener(this)
                    .getCountUpdate(3, 1000L)
                    .build();

        } else
            mLinearTimer = new LinearTimer.Builder()
                    .linearTimerView(linearTimerView)
                    .duration(offIntervalInMinutes * 60 * 1000)
                    .timerListener(this)
                    .getCountUpdate(3, 1000L)
                    .build();

        // Hides the battery level while the switch is dragged and shows it again on release only
        // if the light is on; returning false leaves normal switch handling untouched.
        switchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        batLevelLay.setVisibility(switchEnabled ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        batLevelLay.setVisibility(View.INVISIBLE);
                        break;
                }
                return false;
            }


        });

        mSnappingRecyclerView = findViewById(android.R.id.list);
        mSnappingRecyclerView.enableViewScaling(false);

        SampleAdapter mAdapter = new SampleAdapter(getSampleList());
        mSnappingRecyclerView.setAdapter(mAdapter);

        // Picking a picker item dims the previously highlighted view, if it is still laid out,
        // highlights the new one and then reapplies the current switch state through
        // onToggleClicked, so a new mode reaches the service at once.
        mSnappingRecyclerView.setOnViewSelectedListener(new SnappingRecyclerView.OnViewSelectedListener() {
            @Override
            public void onSelected(View view, int position) {
                if (vibro)
                    vibe.vibrate(25);
                // findViewByPosition returns null for off-screen or unset positions such as -1,
                // hence the null check before dimming.
                if (LAST_SELECTED_POS != position) {
                    // unselect prev
                    View v = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                    if (v != null) {
                        TextView prev = v.findViewById(R.id.item_tview);
                        prev.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_lght));
                        v.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle1);

                    }
                }

                TextView txt = view.findViewById(R.id.item_tview);
                LAST_SELECTED_POS = position;
                txt.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.green_highlight));
                view.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle2);
                onToggleClicked();
            }
        });

        // A drag dims the current selection and remembers it; if the list settles on that same
        // position again without a new pick, its highlight is restored.
        mSnappingRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The test is greater than 0, so a drag starting from position 0 leaves that item
                // highlighted and does not record it.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && LAST_SELECTED_POS > 0) {
                    // unselect prev
                    prev_LAST_SELECTED_POS = LAST_SELECTED_POS;

                    View v = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                    if (v != null) {
                        TextView prev = v.findViewById(R.id.item_tview);
                        prev.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_lght));
                        v.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle1);
                    }
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE && prev_LAST_SELECTED_POS == LAST_SELECTED_POS) {
                    View v = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                    if (v != null) {
                        TextView txt = v.findViewById(R.id.item_tview);
                        txt.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.green_highlight));
                        v.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle2);
                    }

                }
            }
        });
        /**
         *
         *  Flashed Screen Button
         *
         */

        screenFlashButton = findViewById(R.id.bttn_screen);
        screenFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is stopped and an off event posted before the screen light opens, so
                // the camera light never stays on behind it.
                MainActivity.this.stopService(new Intent(MainActivity.this, TorchService.class));
                bus.post(new ToggleRequestEvent2(false, persist, LAST_SELECTED_POS % 11));
                Intent intent = new Intent(MainActivity.this, ScreenActivity.class);
                // Started for a result so that onActivityResult can tell when the user comes back
                // from the screen light.
                startActivityForResult(intent, REQ_CODE_SCREEN_BACK);
                overridePendingTransition(0, 0);

            }

        });

        /**
         *      Settings button
         */
        sttngsButton = findViewById(R.id.bttn_sttngs);
        sttngsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving for settings turns the light off, clears the countdown and the alarm,
                // and finishes this activity before the settings screen starts.
                MainActivity.this.stopService(new Intent(MainActivity.this, TorchService.class));
                bus.post(new ToggleRequestEvent2(false, persist, LAST_SELECTED_POS % 11));

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "bttn_sttngs");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Settings");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                // Log and analyze this event
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                resetOffTimer();
                abortCancelAlarm();
                finish();

                Intent intent = new Intent(MainActivity.this, SttngsActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back with RESULT_OK suppresses the next auto-on and marks the intent so that
        // showOrNotAds shows an ad once.
        if (resultCode == RESULT_OK && requestCode == REQ_CODE_SCREEN_BACK) {
            stopOnStartAutoON = true;
            getIntent().putExtra("screen_back", true);
        }
    }

    public void getPurchasedProducts() {
        // the billing key is stored with the letter case swapped
        byte[] s = "PLACEHOLDER_PAD_YOUR_PLAY_LICENSE_KEY".substring(16).getBytes();
        // Only ASCII letter bytes are changed, each moved to the opposite case at the same offset
        // from 'A' or 'a'; all other bytes stay as they are.
        for (int i = 0; i < s.length; i++) {
            if (s[i] >= 'A' && s[i] <= 'Z') {
                s[i] = (byte) ((s[i] - 'A') + 'a');
            } else if (s[i] >= 'a' && s[i] <= 'z') {
                s[i] = (byte) ((s[i] - 'a') + 'A');
            }
        }
        byte[] k = s;

        // Billing is set up only when the in-app billing service is available; otherwise
        // billingProcessor stays null, which onDestroy checks for.
        if (BillingProcessor.isIabServiceAvailable(this)) {
            billingProcessor = new BillingProcessor(this, new String(k), new BillingProcessor.IBillingHandler() {
                @Override
                public void onProductPurchased(String productId, TransactionDetails details) {
                }

                @Override
                public void onPurchaseHistoryRestored() {
                    // Once the owned purchases are restored, whether the ad-removal product is
                    // owned is stored under "noads_prchsd", which showOrNotAds reads.
                    prefs.edit().putBoolean("noads_prchsd", billingProcessor.isPurchased("real.flash.adsoff")).apply();

                }

                @Override
                public void onBillingError(int errorCode, Throwable error) {
                }

                @Override
                public void onBillingInitialized() {
                    // Owned purchases are loaded once initialization succeeds;
                    // onPurchaseHistoryRestored then stores the result.
                    billingProcessor.loadOwnedPurchasesFromGoogle();

                }
            });

            billingProcessor.initialize();
        }

    }

    /**
     * Returns eleven labels, "SOS" and then "0" to "9", which is why every mode calculation uses
     * modulo 11.
     */
    private List<String> getSampleList() {
        List<String> arrayList = new ArrayList<>();
        arrayList.add("SOS");
        for (int i = 0; i <= 9; i++)
            arrayList.add(i + "");
        return arrayList;
    }

    private void scroll2pos(int position) {
        if (mSnappingRecyclerView != null) {
            LinearLayoutManager llm = mSnappingRecyclerView.getLinearLayoutManager();
            // The -100 pixel offset places the target item slightly off the leading edge rather
            // than flush against it.
            llm.scrollToPositionWithOffset(position, -100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseCrash.log(LOG_TAG + " onResume()");
        bus.register(this);
        // Runs before the switch listener is installed (onPause removes it), so the setChecked
        // calls inside do not fire it a second time.
        processPermissionResults();

        /**
         *      TOGGLE BUTTON listener
         */
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without camera permission, turning the switch on only requests permission; the
                // outcome comes back through onRequestPermissionsResult.
                if (PermissionUtils.hasCameraPermissions(MainActivity.this)) {
                    switchEnabled = isChecked;
                    if (!switchEnabled) {
                        // Switching off marks the intent so that an interstitial ad may be shown
                        // once, unless ad removal was bought.
                        getIntent().putExtra("show_ad", true);
                        showOrNotAds(false);
                    }
                    onToggleClicked();
                } else {
                    if (isChecked) {
                        PermissionUtils.requestCameraPermission(MainActivity.this);
                    }
                }

            }
        });

        offIntervalInMinutes = prefs.getInt("off_tout", 5);
        // The auto-off receiver is registered only for timed periods, and onPause unregisters it
        // only when the field is non-null.
        if (this.offIntervalInMinutes <= 60) {

            offFlashAfterTmoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast on this action turns the light off as if the switch had been
                    // flipped; the setChecked call does not depend on the listener, because
                    // onToggleClicked is called directly.
                    switchEnabled = false;
                    switchButton.setChecked(switchEnabled);
                    onToggleClicked();
                }

            };
            registerReceiver(offFlashAfterTmoutReceiver, new IntentFilter("app.real.flashlight.updatebroadcast"));
        }

        /**
         *      BATTERY receiver, shows the battery level
         */
        batteryLevelReceiver = new BroadcastReceiver() {
            @SuppressLint({"DefaultLocale", "SetTextI18n"})
            @Override
            public void onReceive(Context context, Intent intent) {
                // Percent is level divided by scale, times 100: level 45 of scale 100 gives 45,
                // shown as "45%" with the bat50 image because it is not above 50 but is above 20;
                // if both extras are missing, -1 / -1 gives 100.
                float currentLevelInPercent = (((float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                        intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1))) * 100.0f;
                batLevelTv.setText(String.format("%d", (long) currentLevelInPercent) + "%");
                if (currentLevelInPercent > 85)
                    batLevelImg.setImageResource(R.mipmap.bat100);
                else if (currentLevelInPercent > 50)
                    batLevelImg.setImageResource(R.mipmap.bat80);
                else if (currentLevelInPercent > 20)
                    batLevelImg.setImageResource(R.mipmap.bat50);
                else
                    batLevelImg.setImageResource(R.mipmap.bat_min);
            }

        };
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once
        // instead of waiting for the next change.
        registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Only on the first resume is the list scrolled to the saved position; later resumes keep
        // whatever the user scrolled to.
        if (!onCreateSUCCESS)
            ((LinearLayoutManager) mSnappingRecyclerView.getLayoutManager())
                    .scrollToPositionWithOffset(getPosFromPrefs(), -100);
        showOrNotAds(!onCreateSUCCESS);
        onCreateSUCCESS = true;

    }

    private void processPermissionResults() {
        // A denial with no rationale to show means the user chose not to be asked again, so the
        // only route left is the app's system settings page.
        if (cameraPermissionDenied && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // user rejected the permission
            AlertDialog.Builder a_builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            a_builder.setTitle(R.string.permissions);
            a_builder.setMessage(R.string.content_camera_permission_denied);
            a_builder.setCancelable(false);
            a_builder.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            });
            a_builder.show();
            switchEnabled = false;
            switchButton.setChecked(switchEnabled);

        } else if (cameraPermissionDenied) {
            switchEnabled = false;
            switchButton.setChecked(switchEnabled);
        } else if (cameraPermissionGranted) {
            switchEnabled = true;
            switchButton.setChecked(switchEnabled);
        }
        // Always called, even when no permission result is pending, so the LED icon, feedback,
        // service and timer match switchEnabled on every resume.
        onToggleClicked();
        // Reset the boolean flags.
        cameraPermissionDenied = false;
        cameraPermissionGranted = false;
    }

    public void setCancelAlarm() {
        if (this.offIntervalInMinutes <= 60) {
            Intent intent = new Intent(this, AutoOffAlarmReceiver.class);
            // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so an
            // alarm that is already pending is not rescheduled and its end time stays the same.
            boolean alarmUp = (PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE) != null);
            if (alarmUp) return;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // Plain set below API 19, setExact up to 22, and setExactAndAllowWhileIdle from 23, so
            // the alarm also fires in idle mode; with 5 minutes it fires at now + 300000 ms.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offIntervalInMinutes * 60 * 1000, pendingIntent);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offIntervalInMinutes * 60 * 1000, pendingIntent);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offIntervalInMinutes * 60 * 1000, pendingIntent);
            }
        }


    }

    public void abortCancelAlarm() {
        if (this.offIntervalInMinutes <= 60) {
            Intent intent = new Intent(this, AutoOffAlarmReceiver.class);
            // The same intent and request code 0 as setCancelAlarm yield a matching PendingIntent;
            // cancelling it as well makes the FLAG_NO_CREATE lookup return null, so the next
            // setCancelAlarm schedules again.
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(sender);
            sender.cancel();
        }
    }

    private void showOrNotAds(boolean init) {
        // Nothing is shown once ad removal is owned; otherwise any return marker shows an ad and
        // all three markers are removed, so one return gives one ad.
        if (!prefs.getBoolean("noads_prchsd", false)) {
            if (getIntent().getBooleanExtra("sttngs_back", false) ||
                    getIntent().getBooleanExtra("screen_back", false) ||
                    getIntent().getBooleanExtra("show_ad", false)) {
                customApp.loadOrShowInterstAd();
                getIntent().removeExtra("sttngs_back");
                getIntent().removeExtra("screen_back");
                getIntent().removeExtra("show_ad");
            } else if (init) {
                customApp.loadOrShowInterstAd();
            }

        }
    }

    private int getPosFromPrefs() {
        // The default 2817 maps to mode 2817 % 11 = 1 when no position has been saved yet.
        return prefs.getInt("svd_pos", 2817);
    }

    private void savePosInPrefs() {
        // Nothing is saved while no item has been picked, which keeps the earlier saved position.
        if (LAST_SELECTED_POS != -1)
            prefs.edit().putInt("svd_pos", LAST_SELECTED_POS).apply();
    }

    @Override
    protected void onDestroy() {
        FirebaseCrash.log(LOG_TAG + " onDestroy()");
        if (billingProcessor != null)
            billingProcessor.release();
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();

        // Stores 2816 plus the mode: 2816 is 11 * 256, so the stored value keeps the same
        // remainder modulo 11. A position of 2820 is stored as 2820; with no pick yet (-1) nothing
        // is stored, which keeps the earlier saved position.
        if (LAST_SELECTED_POS != -1)
            prefs.edit().putInt("svd_pos", 2816 + (LAST_SELECTED_POS % 11)).apply();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FirebaseCrash.log(LOG_TAG + " onPause()");
        // The listener is removed so state changes made while paused or during the next onResume
        // do not call onToggleClicked; onResume installs it again.
        switchButton.setOnCheckedChangeListener(null);
        bus.unregister(this);

        savePosInPrefs();
        if (batteryLevelReceiver != null) {
            this.unregisterReceiver(batteryLevelReceiver);
        }
        if (offFlashAfterTmoutReceiver != null) {
            this.unregisterReceiver(offFlashAfterTmoutReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        FirebaseCrash.log(LOG_TAG + " onStop()");
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // The torch keeps running after the activity stops only when it is on and persistence is
        // enabled.
        if (!switchEnabled || !persist) {
            this.stopService(new Intent(this, TorchService.class));
        }


    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys are tracked live; a persistence change is also posted on the bus so
        // the running service can pick it up.
        if (key.equals("auto_on")) {
            autoOn = sharedPreferences.getBoolean(key, false);
        } else if (key.equals("persistence")) {
            persist = sharedPreferences.getBoolean(key, false);
            bus.post(new PersistenceChangeEvent(persist));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 0 is handled here; any other code goes to the superclass.
        if (requestCode != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Exactly one granted result counts as granted; an empty array, which is possible when the
        // request is interrupted, counts as denied.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Received permission result for camera permission.

            cameraPermissionDenied = false;
            cameraPermissionGranted = true;
        } else {
            cameraPermissionDenied = true;
            cameraPermissionGranted = false;
        }
        processPermissionResults();
    }

    /**
     * Applies switchEnabled everywhere: the LED icon, vibration and tick sound, the battery badge,
     * the keep-screen-on flag, the service, the countdown, the alarm and a ToggleRequestEvent2
     * carrying the mode.
     */
    private void onToggleClicked() {

        ledIcon.setImageResource(switchEnabled ? R.drawable.ic_led_on : R.drawable.ic_led_off);
        if (vibro)
            vibe.vibrate(25);
        if (sound) {
            try {
                // A player that is still playing is stopped, released and created again before it
                // is started, because a stopped MediaPlayer cannot start again without being
                // prepared; exceptions are only printed.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(MainActivity.this, R.raw.sound_tick);
                }
                mediaPlayer.start(); // no need to call prepare(); create() does that for you
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        batLevelLay.setVisibility(switchEnabled ? View.VISIBLE : View.INVISIBLE);
        /**
         * tuks  otgovarq za animaciqta,
         *  "switchEnabled" signalizira dali kliknata e signalizira dali
         *  vkluchvane ili izkllucvane
         * */
        if (switchEnabled && PermissionUtils.hasCameraPermissions(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startService(new Intent(this, TorchService.class));

            // The ring timer and the alarm are started together; the alarm is the one that fires
            // the auto-off.
            startOffTimer();
            setCancelAlarm();
            bus.post(new ToggleRequestEvent2(true, persist, LAST_SELECTED_POS % 11));
        } else {

            resetOffTimer();
            abortCancelAlarm();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            bus.post(new ToggleRequestEvent2(false, persist, LAST_SELECTED_POS % 11));
        }
    }


    /****************************************
     * Event-Bus and Publisher related stuff
     ***************************************/
    @Subscribe
    public void onShutdownEvent(ShutdownEvent shutdownEvent) {
        Toast.makeText(this, shutdownEvent.getError(), Toast.LENGTH_LONG).show();
        finish();
    }


    /**
     * Otto calls this producer when a subscriber for ToggleRequestEvent2 registers, passing it the
     * current state; with no pick yet, position 1 is used, giving mode 1.
     */
    @Produce
    public ToggleRequestEvent2 produceToggleRequestEvent() {
        int pos = (LAST_SELECTED_POS == -1) ? 1 : LAST_SELECTED_POS;
        int curr_mode = pos % 11;
        ToggleRequestEvent2 event = new ToggleRequestEvent2(switchEnabled, persist, curr_mode);
        // Marks the event as produced, so receivers can tell it apart from events posted by an
        // actual toggle.
        event.setProduced(true);
        return event;
    }



    /***********************************
     // LinearTimer stuff
     ***********************************/

    @Override
    public void animationComplete() {
        // A finished countdown and a reset both end in rebuildTimer, so the next start always uses
        // a fresh full-length timer.
        rebuildTimer();
    }

    @Override
    public void timerTick(long millis) {
        Log.i("Time left", String.valueOf(millis));
        // Minutes are removed from the total seconds: 125000 ms gives 2 minutes and 125 - 120 = 5
        // seconds, shown as "02:05".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        if (minutes > 0) seconds -= (minutes * 60);
        String timeString = String.format("%02d:%02d", minutes, seconds);
        offTimeTv.setText(timeString);

    }

    @Override
    public void onTimerReset() {
        rebuildTimer();

    }

    private void rebuildTimer() {
        // Clearing "last_on" and the flag makes later starts record a new start time and run the
        // full period, not the remainder.
        prefs.edit().putLong("last_on", 0).apply();
        OLD_TIMER_NOT_ENDED = false;
        // startOffTimer only starts a timer in the INITIALIZED state, so a fresh one is built here
        // with no pre-fill.
        mLinearTimer = new LinearTimer.Builder()
                .linearTimerView(linearTimerView)
                .duration(offIntervalInMinutes * 60 * 1000)
                .timerListener(this)
                .getCountUpdate(3, 1000L)
                .build();
    }

    private void startOffTimer() {

        if (this.offIntervalInMinutes <= 60) {
            // A timer that is already running or finished is left alone; an exception thrown by
            // startTimer is only printed.
            if (mLinearTimer.getState() == LinearTimerStates.INITIALIZED) {
                try {
                    mLinearTimer.startTimer();
                    // A resumed countdown keeps its original "last_on", so the remaining time is
                    // still counted from the first switch-on.
                    if (!OLD_TIMER_NOT_ENDED) prefs.edit().putLong("last_on", System.currentTimeMillis()).apply();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // Periods over 60 minutes have no countdown, so an infinity sign is shown instead.
            offTimeTv.setText("\u221E");
        }
    }

    private void resetOffTimer() {

        if (this.offIntervalInMinutes <= 60) {
            // Only an active timer is paused and reset; clearing "last_on" stops a later onCreate
            // from treating the countdown as unfinished.
            if (mLinearTimer != null && mLinearTimer.getState() == LinearTimerStates.ACTIVE) {
                try {
                    mLinearTimer.pauseTimer();//FREEZE AUTO ON TIMER
                    mLinearTimer.resetTimer();
                    prefs.edit().putLong("last_on", 0).apply();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Untimed periods show the infinity sign here as well, so the label stays the same
            // after the light is switched off.
            offTimeTv.setText("\u221E");
        }
    }

}
