package app.real.flashlight.bus;

/**
 * Asks TorchService to switch the light on or off in the given mode (picker position % 11).
 */
public class ToggleRequestEvent2 {
    private final boolean enabled;
    private final boolean persist;
    private final int mode;
    /**
     * True when MainActivity's @Produce method made the event, not a toggle.
     */
    private boolean produced;

    public ToggleRequestEvent2(boolean enabled, boolean persist, int mode) {
        this.enabled = enabled;
        this.persist = persist;
        this.mode = mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPersist() {
        return persist;
    }

    public int getMode() {
        return mode;
    }

    public void setProduced(boolean produced) {
        this.produced = produced;
    }
}
