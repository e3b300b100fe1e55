/*
 * Starts the app as a Capacitor bridge activity without custom behaviour.
 */
package cool.wel.pocketbeacon;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
