/*
 * Handles the alarm that ScreenActivity schedules for turning the light off automatically. It
 * posts a ToggleRequestEvent2 on the shared Otto bus, then sends an update broadcast and the
 * close-screen broadcast that ScreenActivity listens for in order to finish itself.
 */
package app.real.flashlight;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import app.real.flashlight.bus.BusProvider;
import app.real.flashlight.bus.ToggleRequestEvent2;

import com.squareup.otto.Bus;

public class AutoOffAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bus bus = BusProvider.getBus();
        // register for the event
        bus.register(this);
        // send out the event
        bus.post(new ToggleRequestEvent2(false, false, 1));
        //done. unregister from the bus
        bus.unregister(this);

        context.sendBroadcast(new Intent("app.real.flashlight.updatebroadcast"));
        context.sendBroadcast(new Intent("app.real.flashlight.closescreen"));
    }
}
