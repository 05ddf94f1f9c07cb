package com.garratia.sonepatbranch;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import cordova.plugin.allpermission.SetPermission;
import cordova.plugin.dirimg.DirImg;
import com.renvovia.plugins.nativesettings.NativeCall;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowDownloadManager downloads;

    /** Keeps every result that a plugin sends back to the page. */
    static class Results extends CallbackContext {
        final List<PluginResult> sent = new ArrayList<>();

        Results() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            sent.add(result);
        }
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private CordovaPlugin plugin(String name) {
        CordovaWebViewEngine.EngineView view = activity.findViewById(100);
        return view.getCordovaWebView().getPluginManager().getPlugin(name);
    }

    private Results execute(String name, String action, String args) throws Exception {
        Results results = new Results();
        plugin(name).execute(action, new JSONArray(args), results);
        return results;
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(downloads.getRequest(id));
    }

    @Test
    public void startMakesThePluginsFromConfig() {
        assertTrue(plugin("DirImg") instanceof DirImg);
        assertTrue(plugin("SetPermission") instanceof SetPermission);
        assertTrue(plugin("NativeCall") instanceof NativeCall);
    }

    @Test
    public void checkPermissionSucceedsWhenGrantedAndAsksWhenDenied() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Results granted = execute("SetPermission", "checkPermission", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), granted.sent.get(0).getStatus());
        assertEquals("1", granted.sent.get(0).getMessage());

        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Results denied = execute("SetPermission", "checkPermission", "[]");
        assertTrue(denied.sent.isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
    }

    @Test
    public void nativeCallFinishesTheActivity() throws Exception {
        Results results = execute("NativeCall", "close", "[]");
        assertTrue(activity.isFinishing());
        assertEquals(PluginResult.Status.OK.ordinal(), results.sent.get(0).getStatus());
        assertEquals("0", results.sent.get(0).getMessage());
    }
}
