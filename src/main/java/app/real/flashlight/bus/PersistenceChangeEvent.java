package app.real.flashlight.bus;

/**
 * Posted when the "persistence" preference changes, so a running TorchService can follow it.
 */
public class PersistenceChangeEvent {
    private final boolean persist;

    public PersistenceChangeEvent(boolean persist) {
        this.persist = persist;
    }

    public boolean isPersist() {
        return persist;
    }
}
