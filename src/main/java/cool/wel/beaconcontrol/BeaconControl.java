/*
 * Finds a camera with a flash and switches its torch, and sets the window's brightness and
 * keep-screen-on flag. Torch calls look up a camera id once and cache it in the instance, so later
 * checks skip the camera scan. The window methods change only the given activity's window, so
 * their effect lasts only while that window does.
 */
package cool.wel.beaconcontrol;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.WindowManager;

public class BeaconControl {

    /**
     * Cached result of the torch lookup; a failed lookup stores nothing, so the scan runs again
     * next time.
     */
    private String torchCameraId;

    /**
     * Returns the cached id if present, otherwise scans the cameras in two passes and caches the
     * first match; returns null when no camera service or no flash exists.
     */
    private String resolveTorchCameraId(Context context) throws CameraAccessException {
        if (torchCameraId != null && !torchCameraId.isEmpty()) {
            return torchCameraId;
        }

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return null;
        }

        // First pass prefers a back-facing camera with a flash, so a phone with flashes on both
        // sides uses the back one.
        for (String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (Boolean.TRUE.equals(hasFlash) && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                torchCameraId = cameraId;
                return cameraId;
            }
        }

        // Second pass accepts any camera with a flash, whichever way it faces.
        for (String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (Boolean.TRUE.equals(hasFlash)) {
                torchCameraId = cameraId;
                return cameraId;
            }
        }

        return null;
    }

    /**
     * Turns a camera access failure into "no torch" instead of throwing.
     */
    public boolean isTorchAvailable(Context context) {
        try {
            return resolveTorchCameraId(context) != null;
        } catch (CameraAccessException exception) {
            return false;
        }
    }

    /**
     * Returns false without touching any camera when there is no camera service or no flash
     * camera; access errors from the lookup or the switch reach the caller.
     */
    public boolean setTorch(Context context, boolean enabled) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return false;
        }

        String cameraId = resolveTorchCameraId(context);
        if (cameraId == null) {
            return false;
        }

        manager.setTorchMode(cameraId, enabled);
        return true;
    }

    public float setBrightness(Activity activity, float level) {
        // Limits the level to 0–1, so 1.4 becomes 1.0 and -0.2 becomes 0.0; the clamped value is
        // returned so callers report what was applied.
        float clamped = Math.max(0f, Math.min(1f, level));
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.screenBrightness = clamped;
        activity.getWindow().setAttributes(attributes);
        return clamped;
    }

    /**
     * The flag keeps the screen on only while this activity's window is showing.
     */
    public void setKeepAwake(Activity activity, boolean enabled) {
        if (enabled) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
