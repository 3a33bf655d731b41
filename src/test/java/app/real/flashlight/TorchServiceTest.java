/*
 * Starts TorchService with auto-on extras and sends toggle events over the bus, sampling the torch
 * over time to check steady, SOS and strobe patterns, mode changes on the fly, switching off on
 * destroy, and foreground status.
 */
package app.real.flashlight;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import app.real.flashlight.bus.BusProvider;
import app.real.flashlight.bus.ToggleRequestEvent2;
import app.real.flashlight.service.TorchService;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TorchServiceTest extends AppTest {

    ServiceController<TorchService> light(int mode, boolean persist) {
        return runService(new Intent(app, TorchService.class).putExtra("auto_on", true).putExtra("mode", mode).putExtra("persistence", persist));
    }

    /** The torch at the start of each of the given steps: # on, . off. */
    String trace(int steps, long step) {
        // Each sample is taken before its wait, so 5 steps of 1000 ms look at 0, 1, 2, 3 and 4 s.
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            states.append(torch() ? '#' : '.');
            idle(step);
        }
        return states.toString();
    }

    void post(boolean on, boolean persist, int mode) {
        BusProvider.getBus().post(new ToggleRequestEvent2(on, persist, mode));
    }

    @Test
    public void steadyLightFollowsTheBusAndGoesOffOnDestroy() {
        ServiceController<TorchService> service = light(1, false);
        assertEquals("#####", trace(5, 1000));
        post(false, false, 1);
        assertFalse(torch());
        post(true, false, 1);
        assertTrue(torch());
        service.destroy();
        assertFalse(torch());
    }

    @Test
    public void sosFlashesMorseAgainAndAgain() {
        light(0, false);
        // At 200 ms per sample one Morse unit is one sample: dot 1 on, dash 3 on, 1 off inside a
        // letter, 3 between letters, 7 after the word, then the trailing #.# shows it starting
        // over.
        assertEquals("#.#.#..." + "###.###.###..." + "#.#.#......." + "#.#", trace(37, 200));
    }

    @Test
    public void strobeRunsFasterForAHigherLabelAtOnce() {
        light(2, false);
        // Mode 2 gives 500 ms on and 500 off, two samples each; label 10 turns that into 100 ms
        // each, from the event on.
        assertEquals("##..##..", trace(8, 250));
        post(true, false, 10);
        assertEquals("#.#.#.", trace(6, 100));
    }

    @Test
    public void foregroundOnlyWhileOnAndPersistent() {
        TorchService service = light(1, true).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        // Dropping persistence while lit must leave the foreground, restoring it returns there,
        // and switching the light off leaves again.
        post(true, false, 1);
        assertTrue(shadowOf(service).isForegroundStopped());
        post(true, true, 1);
        assertFalse(shadowOf(service).isForegroundStopped());
        post(false, true, 1);
        assertTrue(shadowOf(service).isForegroundStopped());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TorchService.class);
        running.foreground = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Only the faked running-service entry changes between these checks, so its foreground
        // flag alone decides the answer.
        assertTrue(TorchService.isServiceRunningInForeground(app, TorchService.class));
        running.foreground = false;
        assertFalse(TorchService.isServiceRunningInForeground(app, TorchService.class));
    }
}
