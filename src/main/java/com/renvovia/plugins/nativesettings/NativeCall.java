/*
 * Cordova plugin that closes its hosting activity on any call and reports the outcome to
 * JavaScript as a number.
 */
package com.renvovia.plugins.nativesettings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Finishes the current Cordova activity, whatever action is requested.
 */
public class NativeCall extends CordovaPlugin {
    @Override
    protected void pluginInitialize() {

    }
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            cordova.getActivity().finish();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 0));
            return true;
        } catch (Exception e) {
            // Failure is reported as 1, against 0 for success; returning false also tells Cordova
            // the action was not handled.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, 1));
            return false;
        }
    }
}
