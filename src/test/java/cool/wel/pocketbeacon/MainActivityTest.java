/*
 * Robolectric tests that drive MainActivity the way its web page would. They post plugin calls to
 * the bridge's JavaScript interface, idle the main looper until the answer script appears, and
 * compare its data with the device state the shadows expose. The @Before method builds a fresh
 * activity, and addCamera fills the shadow CameraManager per test. callbackId ties each answer to
 * its call.
 */
package cool.wel.pocketbeacon;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import cool.wel.beaconcontrol.BeaconControl;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected answer data, written with single quotes because call() turns the answer's double
     * quotes into single ones.
     */
    private static final String ON = "{'enabled':true,'available':true}";
    private static final String OFF = "{'enabled':false,'available':true}";

    private MainActivity activity;
    private WebView webView;
    private CameraManager cameras;
    /**
     * Bumped before each call and put into the message, so the polling in call() can tell this
     * call's answer from an earlier one.
     */
    private int callbackId;

    @Before
    public void start() {
        // The shadow WebView gets a current package before the activity is built, because setup()
        // starts the bridge and its WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        cameras = activity.getSystemService(CameraManager.class);
    }

    /**
     * Cameras can be added in the middle of a test, and later calls see them.
     */
    private void addCamera(String id, boolean flash, int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadowOf(cameras).addCamera(id, characteristics);
    }

    /** Sends a call as the page's bridge does; returns the data of the answer to the page, ' for ". */
    private String call(String method, String options) throws Exception {
        // For example, the first call in a test yields "callbackId":"1".
        String id = "\"callbackId\":\"" + ++callbackId + "\"";
        MessageHandler androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Options are spliced in as raw text, so they must already be a JSON object literal.
        androidBridge.postMessage("{'type':'message'," + id + ",'pluginId':'BeaconControl','methodName':'" + method
            + "','options':" + options + "}");
        String script = "";
        // Polls up to 500 times at 10 ms, about five seconds. Each pass idles the main looper so
        // the plugin's posted answer runs. If no script holds the id in time, the substring below
        // throws and the test fails.
        for (int tries = 0; tries < 500 && !script.contains(id); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            script = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        }
        // Strips the "window.Capacitor.fromNative(" prefix and the closing ")" to leave the
        // answer's JSON.
        String answer = script.substring("window.Capacitor.fromNative(".length(), script.length() - 1);
        return new JSONObject(answer).getJSONObject("data").toString().replace('"', '\'');
    }

    private boolean keptAwake() {
        // True only while the keep-screen-on bit is set in the window flags.
        return (activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startsTheBridgeWithThePluginAndLoadsThePage() {
        assertNotNull(activity.getBridge().getPlugin("BeaconControl"));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void getCapabilities() throws Exception {
        addCamera("0", true, LENS_FACING_BACK);
        // A single back camera with flash is enough to report the torch as available.
        assertEquals("{'torch':true,'brightness':true,'keepAwake':true,'platform':'android'}", call("getCapabilities", "{}"));
    }

    @Test
    public void setFlashlight() throws Exception {
        addCamera("0", true, LENS_FACING_BACK);
        assertEquals(ON, call("setFlashlight", "{'enabled':true}"));
        // The shadow torch mode shows the answer matches what was done to camera "0".
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(OFF, call("setFlashlight", "{'enabled':false}"));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void setBrightness() throws Exception {
        assertEquals("{'level':0.25,'available':true}", call("setBrightness", "{'level':0.25}"));
        assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void setKeepAwake() throws Exception {
        assertEquals(ON, call("setKeepAwake", "{'enabled':true}"));
        assertTrue(keptAwake());
        assertEquals(OFF, call("setKeepAwake", "{'enabled':false}"));
        assertFalse(keptAwake());
    }

    @Test
    public void prefersABackFacingFlashCameraElseAnyFlashCamera() throws Exception {
        addCamera("0", true, LENS_FACING_FRONT);
        addCamera("1", false, LENS_FACING_BACK);
        addCamera("2", true, LENS_FACING_BACK);
        assertTrue(new BeaconControl().setTorch(activity, true));
        assertTrue(shadowOf(cameras).getTorchMode("2"));

        shadowOf(cameras).removeCamera("2");
        assertTrue(new BeaconControl().setTorch(activity, true));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void noFlashCameraIsNoTorchUntilOneIsAdded() throws Exception {
        addCamera("0", false, LENS_FACING_BACK);
        // The only camera lacks a flash, so the torch is unavailable and stays off. After a flash
        // camera is added, the next call finds it, so the first failed lookup is not kept.
        assertEquals("{'enabled':false,'available':false}", call("setFlashlight", "{'enabled':true}"));
        addCamera("1", true, LENS_FACING_FRONT);
        assertEquals(ON, call("setFlashlight", "{'enabled':true}"));
    }

    @Test
    public void clampsBrightnessAtBothEnds() throws Exception {
        // 1.5 is clamped to 1 and -0.2 to 0, and the window brightness ends at 0.
        assertEquals("{'level':1,'available':true}", call("setBrightness", "{'level':1.5}"));
        assertEquals("{'level':0,'available':true}", call("setBrightness", "{'level':-0.2}"));
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void aMissingEnabledMeansOffAndAMissingLevelMeansFull() throws Exception {
        addCamera("0", true, LENS_FACING_BACK);
        // Empty options leave the torch and keep-awake off, and set brightness to 1.
        assertEquals(OFF, call("setFlashlight", "{}"));
        assertEquals(OFF, call("setKeepAwake", "{}"));
        assertEquals("{'level':1,'available':true}", call("setBrightness", "{}"));
    }
}
