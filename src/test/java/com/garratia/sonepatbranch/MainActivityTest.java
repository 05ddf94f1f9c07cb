/*
 * Runs MainActivity under Robolectric and drives the three configured Cordova plugins directly
 * through their execute method, with the permission, activity and download-manager shadows
 * standing in for the device. Each test builds a fresh activity, then reads back what a plugin
 * reported through a recording callback, what the download-manager shadow queued, or what happened
 * to the activity. Download completion is simulated by setting a queued request's status,
 * broadcasting ACTION_DOWNLOAD_COMPLETE with its id and idling the main looper so the receiver
 * runs.
 */
package com.garratia.sonepatbranch;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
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
    /**
     * Shadow of the activity's DownloadManager, which records each enqueued request under ids
     * counted from 0.
     */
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
        // Setup takes the activity through create, start and resume, so Cordova has loaded the
        // page and built the plugins from its config before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private CordovaPlugin plugin(String name) {
        // Looks up the engine's view under id 100 to reach the plugin manager that holds the live
        // plugin instances.
        CordovaWebViewEngine.EngineView view = activity.findViewById(100);
        return view.getCordovaWebView().getPluginManager().getPlugin(name);
    }

    /**
     * Actions that answer later, after a permission prompt or a download, leave the returned list
     * empty until that event is simulated.
     */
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
    public void checkPermissionSucceedsWhenGrantedAndAnswersOnceAsked() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Results granted = new Results();
        // True means the plugin recognised the action; with the permission already held it answers
        // at once with OK and the message "1".
        assertTrue(plugin("SetPermission").execute("checkPermission", new JSONArray(), granted));
        assertEquals(PluginResult.Status.OK.ordinal(), granted.sent.get(0).getStatus());
        assertEquals("1", granted.sent.get(0).getMessage());

        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Once the permission is denied, no answer comes back straight away, and the plugin asks
        // for write and read storage together.
        Results allowed = execute("SetPermission", "checkPermission", "[]");
        assertTrue(allowed.sent.isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Granting both in the simulated reply completes the pending call with "1".
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("1", allowed.sent.get(0).getMessage());

        // Denying both completes the next call with ERROR instead.
        Results refused = execute("SetPermission", "checkPermission", "[]");
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.sent.get(0).getStatus());
    }

    @Test
    public void nativeCallFinishesTheActivity() throws Exception {
        // The close action finishes the activity and still reports OK with the message "0".
        Results results = execute("NativeCall", "close", "[]");
        assertTrue(activity.isFinishing());
        assertEquals(PluginResult.Status.OK.ordinal(), results.sent.get(0).getStatus());
        assertEquals("0", results.sent.get(0).getMessage());
    }

    @Test
    public void coolMethodQueuesTheImageInPlaceOfTheOldOne() throws Exception {
        // The file already exists at the target path, folderName 'photos' plus imageName 'p1' plus
        // ".jpg", even though the URL ends in .png.
        File image = new File(Environment.getExternalStorageDirectory(), "photos/p1.jpg");
        image.getParentFile().mkdirs();
        assertTrue(image.createNewFile());
        Results results = execute("DirImg", "coolMethod", "[{url: 'http://localhost/p1.png', parameterArray: [{tableName: 'items',"
                + " pk: 'id', uniqueId: '7', imageName: 'p1', folderName: 'photos', title: 'T', description: 'D'}]}]");
        assertEquals(PluginResult.Status.OK.ordinal(), results.sent.get(0).getStatus());
        // The existing file is removed before the download is queued, so the new image takes its
        // place at the same path.
        assertFalse(image.exists());
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse("http://localhost/p1.png"), request(0).getUri());
        assertEquals(Uri.fromFile(image), request(0).getDestination());
        assertEquals("T", request(0).getTitle());
        assertEquals("D", request(0).getDescription());
    }

    @Test
    public void coolMethodChecksItsArguments() throws Exception {
        // The parameter entry lacks tableName, so the call errors with "tableName not defined".
        Results noTable = execute("DirImg", "coolMethod", "[{url: 'http://localhost/a.png', parameterArray: [{"
                + "pk: 'id', uniqueId: '1', imageName: 'a', folderName: 'photos'}]}]");
        assertEquals("tableName not defined", noTable.sent.get(0).getStrMessage());
        // An empty object yields "ParameterArray not defined" rather than the url message, so
        // parameterArray is checked before url.
        Results empty = execute("DirImg", "coolMethod", "[{}]");
        assertEquals("ParameterArray not defined", empty.sent.get(0).getStrMessage());
        Results noUrl = execute("DirImg", "coolMethod", "[{parameterArray: []}]");
        assertEquals("url not defined", noUrl.sent.get(0).getStrMessage());

        // A folderName of '../x' is expected to queue nothing, so the request count must stay the
        // same.
        int queued = downloads.getRequestCount();
        execute("DirImg", "coolMethod", "[{url: 'http://localhost/a.png', parameterArray: [{tableName: 'items',"
                + " pk: 'id', uniqueId: '1', imageName: 'a', folderName: '../x'}]}]");
        assertEquals(queued, downloads.getRequestCount());
    }

    @Test
    public void downloadImagesReportsTheBatchOnceAllHaveFinished() throws Exception {
        // A single coolMethod download is queued and completed first, taking id 0, so it is
        // already settled when the batch starts.
        execute("DirImg", "coolMethod", "[{url: 'http://localhost/p.png', parameterArray: [{tableName: 'items',"
                + " pk: 'id', uniqueId: '9', imageName: 'p', folderName: 'photos'}]}]");
        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(activity.getMainLooper()).idle();

        String record = "{serverUrl: 'http://localhost/%s.png', folderName: 'photos', imageName: '%s', title: 'T',"
                + " description: 'D', tableName: 'items', pk: 'id', uniqueId: '%s'}";
        Results results = execute("DirImg", "downloadImages", "[{records: ["
                + String.format(record, "a", "a", "1") + "," + String.format(record, "b", "b", "2") + "]}]");
        // One earlier request plus two batch records gives 3, with ids 1 and 2 matching records a
        // and b.
        assertEquals(3, downloads.getRequestCount());

        request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request(2).setStatus(DownloadManager.STATUS_FAILED);
        // Id 2 completes first and fails; with id 1 still outstanding, nothing must be reported
        // yet.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 2L));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(results.sent.isEmpty());
        // Completing the last outstanding download triggers a single report for the whole batch.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(1, results.sent.size());
        PluginResult result = results.sent.get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The callback is kept open after the batch result, so later results can still be sent
        // through it.
        assertTrue(result.getKeepCallback());
        JSONArray records = new JSONObject(result.getMessage()).getJSONArray("records");
        assertEquals(2, records.length());
        // Records come back in input order rather than completion order, and each keeps its table,
        // key and id fields.
        JSONObject first = records.getJSONObject(0);
        File image = new File(Environment.getExternalStorageDirectory(), "photos/a.jpg");
        assertEquals(image.getPath(), first.getString("imageLocalPath"));
        assertEquals("items", first.getString("tableName"));
        assertEquals("1", first.getString("uniqueId"));
        assertEquals("id", first.getString("pk"));
        // Record b's download failed, so its imageLocalPath is null, while a's points to
        // photos/a.jpg.
        assertTrue(records.getJSONObject(1).isNull("imageLocalPath"));
    }
}
