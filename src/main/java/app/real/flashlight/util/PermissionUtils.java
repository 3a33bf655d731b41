/*
 * Wraps the CAMERA runtime permission for activities. hasCameraPermissions checks the current
 * grant, and requestCameraPermission opens the system prompt. Its answer arrives later in the
 * activity's onRequestPermissionsResult.
 */
package app.real.flashlight.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean hasCameraPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes to onRequestPermissionsResult with request code 0.
     */
    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0);
    }
}
