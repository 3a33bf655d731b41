/*
 * Base class for the Robolectric tests. Before each test the device gets a flash and the camera
 * permission. Tests start activities and services through start and runService, which record them,
 * and every recorded one is taken down afterwards. Helpers read the shadow torch, advance the main
 * looper and find or click views by their text.
 */
package app.real.flashlight;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.real.flashlight.service.TorchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import static org.robolectric.Shadows.shadowOf;

/** A device with a flash and the camera permission; closes what a test opened, since the Otto bus outlives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void device() {
        Launch.deviceWithFlash();
    }

    @After
    public void close() {
        for (ActivityController<?> c : activities) {
            // Each lifecycle step is tried on its own, since a test may already have paused,
            // stopped or finished the activity. A step that throws must not skip the rest.
            for (Runnable step : new Runnable[]{c::pause, c::stop, c::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException alreadyThere) {
                }
            }
        }
        for (ServiceController<?> s : services) {
            try {
                // Destroying the service unregisters it from the shared bus, so it cannot receive
                // events posted during the next test.
                s.destroy();
            } catch (RuntimeException alreadyDestroyed) {
            }
        }
    }

    <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        activities.add(c);
        return c.setup();
    }

    MainActivity main() {
        return start(MainActivity.class, null).get();
    }

    /** Runs a TorchService as Android would run the intent that the app started. */
    ServiceController<TorchService> runService(Intent intent) {
        ServiceController<TorchService> s = Robolectric.buildService(TorchService.class, intent);
        services.add(s);
        // create() runs onCreate, which registers on the bus, then startCommand runs
        // onStartCommand with flags 0 and start id 1.
        return s.create().startCommand(0, 1);
    }

    boolean torch() {
        return shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0");
    }

    void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs the tasks that fall due, such
        // as the blink Runnable's reposts.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Clicks the view, or its clickable parent, that shows the text of the string resource. */
    static void click(View root, int text) {
        // From the matching text view, climbs to the first clickable ancestor, so labels inside a
        // clickable layout can be clicked.
        View v = find(root, root.getContext().getString(text));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    static View find(View v, String text) {
        // Searches depth-first in child order and returns the first match, or null when no
        // TextView shows exactly this text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
