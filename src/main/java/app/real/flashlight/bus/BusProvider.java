package app.real.flashlight.bus;

import com.squareup.otto.Bus;

/**
 * Holds the one Otto bus that the activities, the receiver and TorchService share.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getBus() {
        return BUS;
    }
}
