/*
 * Cordova plugin that answers every HTTP authentication challenge from the web view by cancelling
 * it, so no credentials are supplied.
 */
package pl.calrimex;

import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ICordovaHttpAuthHandler;

public class CordovaPluginBasicAuthDialog extends CordovaPlugin {

    private static final String TAG = "CordovaPluginBasicAuthDialog";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing CordovaPluginBasicAuthDialog");
    }

    // Declines every HTTP auth challenge and reports it as handled.
    @Override
    public boolean onReceivedHttpAuthRequest(CordovaWebView view, ICordovaHttpAuthHandler handler, String host, String realm) {
        Log.d(TAG, "Handle auth request");
        // Cancelling supplies no username or password, so the request continues without
        // authentication.
        handler.cancel();
        // Returning true marks the challenge as handled, so Cordova does not fall back to its
        // default handling.
        return true;
    }

}
