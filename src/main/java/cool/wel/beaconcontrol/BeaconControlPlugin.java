/*
 * Exposes the torch, brightness and keep-awake controls to the web layer as a Capacitor plugin
 * named BeaconControl. Each method reads its options from the call, delegates to one shared
 * BeaconControl instance and resolves with what was applied plus an "available" flag. Window
 * changes run on the UI thread, and those calls resolve only after the change is made.
 */
package cool.wel.beaconcontrol;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BeaconControl")
public class BeaconControlPlugin extends Plugin {

    private final BeaconControl implementation = new BeaconControl();

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject result = new JSObject();
        // Brightness and keep-awake need only an activity, so both report the same check.
        result.put("torch", implementation.isTorchAvailable(getContext()));
        result.put("brightness", getActivity() != null);
        result.put("keepAwake", getActivity() != null);
        result.put("platform", "android");
        call.resolve(result);
    }

    @PluginMethod
    public void setFlashlight(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", false);
        try {
            boolean available = implementation.setTorch(getContext(), enabled);
            JSObject result = new JSObject();
            // Reports enabled only when the torch exists; asking to turn it on without a flash
            // camera yields false.
            result.put("enabled", available && enabled);
            result.put("available", available);
            call.resolve(result);
        } catch (Exception exception) {
            // Any failure, including camera access errors, rejects the call with the cause
            // attached.
            call.reject("Failed to control flashlight.", exception);
        }
    }

    @PluginMethod
    public void setBrightness(PluginCall call) {
        if (getActivity() == null) {
            call.reject("No active activity available.");
            return;
        }

        // A missing level defaults to full brightness.
        float requested = call.getFloat("level", 1f);

        // Window attributes are changed on the UI thread, and the call resolves inside that block,
        // after the change.
        getActivity().runOnUiThread(() -> {
            float level = implementation.setBrightness(getActivity(), requested);
            JSObject result = new JSObject();
            result.put("level", level);
            result.put("available", true);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void setKeepAwake(PluginCall call) {
        if (getActivity() == null) {
            call.reject("No active activity available.");
            return;
        }

        // A missing value means turning keep-awake off.
        boolean enabled = call.getBoolean("enabled", false);
        getActivity().runOnUiThread(() -> {
            implementation.setKeepAwake(getActivity(), enabled);
            JSObject result = new JSObject();
            result.put("enabled", enabled);
            result.put("available", true);
            call.resolve(result);
        });
    }
}
