package app.real.flashlight.bus;

/**
 * Posted by TorchService when the camera can't be used; MainActivity shows the error and closes.
 */
public class ShutdownEvent {
    private final String error;

    public ShutdownEvent(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
