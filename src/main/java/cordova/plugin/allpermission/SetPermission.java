/*
 * Cordova plugin that, for the 'checkPermission' action, replies 1 at once when external storage
 * write access is held and otherwise asks the user for storage write and read access. The callback
 * is kept in a field until onRequestPermissionResult answers 1 or 0; any other action returns
 * false.
 */
package cordova.plugin.allpermission;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SetPermission extends CordovaPlugin {
    /**
     * Holds only the latest pending request; a second check before the dialog returns replaces it.
     */
    private CallbackContext callbackContext;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("checkPermission")) {
            if (ActivityCompat.checkSelfPermission(cordova.getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                this.callbackContext = callbackContext;
                cordova.requestPermissions(this, 1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE});
            } else {
                callbackContext.success(1);
            }
            return true;

        }

        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, which is for WRITE_EXTERNAL_STORAGE, decides the reply.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callbackContext.success(1);
        } else {
            callbackContext.error(0);
        }
    }
}
