/*
 * Keeps the flash state in one service and applies it. Start intents and bus events set the
 * enabled, persist and mode fields, and apply() turns them into a steady light, a blink loop or
 * darkness. The blink loop is a Runnable on the main-thread Handler that reposts itself with the
 * next delay from the mode's pattern. Every torch switch goes through setTorch, which on failure
 * clears the state, posts a ShutdownEvent and stops the service. The service joins the shared bus
 * in onCreate and leaves it in onDestroy.
 */
package app.real.flashlight.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import app.real.flashlight.MainActivity;
import app.real.flashlight.R;
import app.real.flashlight.bus.BusProvider;
import app.real.flashlight.bus.PersistenceChangeEvent;
import app.real.flashlight.bus.ShutdownEvent;
import app.real.flashlight.bus.ToggleRequestEvent2;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Drives the camera flash. Mode 0 flashes SOS, mode 1 (the label "0") is a steady light and modes
 * 2 to 10 (the labels 1 to 9) strobe, faster as the label rises. While the light is on and
 * persistence is set, the service runs in the foreground.
 */
public class TorchService extends Service {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "torch";
    /**
     * One Morse unit in ms: a dot is one unit on, a dash three, with one unit between signals,
     * three between letters and seven before the pattern starts again.
     */
    private static final long MORSE_UNIT = 200;
    /**
     * These are units only; blinkPattern multiplies each one by MORSE_UNIT. The array has 18
     * entries, an even count, so wrapping back to index 0 lands on an on-phase.
     */
    private static final long[] SOS = {1, 1, 1, 1, 1, 3, 3, 1, 3, 1, 3, 3, 1, 1, 1, 1, 1, 7};

    private final Bus bus = BusProvider.getBus();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled, persist;
    /**
     * Mode 1 is the steady light, so a start with no mode extra and no earlier event gives a
     * steady light.
     */
    private int mode = 1;
    private long[] pattern;
    private int step;
    private Camera camera;
    private String flashId;

    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            setTorch(step % 2 == 0);
            // setTorch clears enabled when it fails, so this return ends the loop right after an
            // error instead of reposting.
            if (!enabled) return;
            // The delay is the length of the phase that just started; step then advances and wraps
            // at the end of the pattern.
            handler.postDelayed(this, pattern[step]);
            step = (step + 1) % pattern.length;
        }
    };

    /**
     * Alternating on and off times in ms for a mode, on first; null for the steady light.
     */
    private static long[] blinkPattern(int mode) {
        if (mode == 0) {
            long[] sos = new long[SOS.length];
            for (int i = 0; i < SOS.length; i++) sos[i] = SOS[i] * MORSE_UNIT;
            return sos;
        }
        if (mode >= 2 && mode <= 10) {
            // Integer division sets the phase length: mode 2 gives 500 ms on and 500 ms off, one
            // flash a second; mode 10 gives 100 ms each, five flashes a second.
            long half = 1000 / mode;
            return new long[]{half, half};
        }
        // Any other value, including 1 and modes out of range, falls back to the steady light.
        return null;
    }

    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Returns the foreground flag of the first running entry with this class name, or
            // false when the service is not listed.
            if (serviceClass.getName().equals(info.service.getClassName())) return info.foreground;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bus.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each extra defaults to the current field, so a missing extra keeps the state.
            // auto_on can only switch the light on, never off.
            persist = intent.getBooleanExtra("persistence", persist);
            mode = intent.getIntExtra("mode", mode);
            if (intent.getBooleanExtra("auto_on", false)) enabled = true;
        }
        apply();
        return START_NOT_STICKY;
    }

    @Subscribe
    public void onToggleRequest(ToggleRequestEvent2 event) {
        enabled = event.isEnabled();
        persist = event.isPersist();
        mode = event.getMode();
        apply();
    }

    @Subscribe
    public void onPersistenceChange(PersistenceChangeEvent event) {
        persist = event.isPersist();
        updateForeground();
    }

    /**
     * Restarts the light in the current mode, or switches it off.
     */
    private void apply() {
        // Cancels any pending blink first, so a mode change never leaves two loops switching the
        // torch.
        handler.removeCallbacks(blink);
        pattern = enabled ? blinkPattern(mode) : null;
        step = 0;
        if (pattern != null) blink.run();
        else setTorch(enabled);
        updateForeground();
    }

    private void updateForeground() {
        if (enabled && persist) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_led_on)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.torch_on))
                .setContentIntent(open)
                .build();
    }

    /**
     * CameraManager's torch from Android M on; before it, the camera is held in torch mode while on.
     */
    private void setTorch(boolean on) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
                // Looked up once: the blink patterns switch the torch several times a second.
                if (flashId == null) {
                    // The loop does not stop at a match, so the last camera in the list that
                    // reports a flash is the one used.
                    for (String id : manager.getCameraIdList()) {
                        if (Boolean.TRUE.equals(manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                            flashId = id;
                        }
                    }
                    if (flashId == null) throw new IllegalStateException("no camera with a flash");
                }
                manager.setTorchMode(flashId, on);
            } else if (on) {
                if (camera == null) camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } else {
                releaseCamera();
            }
        } catch (Exception e) {
            // Every failure ends here, including a device with no flash camera. The state and the
            // blink loop are cleared before the ShutdownEvent is posted, so nothing switches the
            // torch again.
            enabled = false;
            handler.removeCallbacks(blink);
            releaseCamera();
            bus.post(new ShutdownEvent(getString(R.string.camera_error) + " " + e.getMessage()));
            stopSelf();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(blink);
        // The torch is switched off only when on, so destroying an idle service makes no camera
        // call that could post a ShutdownEvent.
        if (enabled) setTorch(false);
        releaseCamera();
        bus.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
