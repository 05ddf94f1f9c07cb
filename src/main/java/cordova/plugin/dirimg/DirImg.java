/*
 * Saves remote images into a folder of external storage through the system DownloadManager. The
 * 'coolMethod' action queues one image and answers at once; 'downloadImages' queues one download
 * per record and appends to the static jsonArray a record holding its local path, table, key,
 * unique id, download ID and callback. DownLoadReceiver stores each completion in the static
 * listStatus and listIds and, once their size equals the record count, nulls the path of failed
 * downloads and sends the array to the first record's callback. All coordination goes through
 * static fields, so plugin and receiver must share one process.
 */
package cordova.plugin.dirimg;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirImg extends CordovaPlugin implements DownloadStatus {

    JSONObject jsonObject = new JSONObject();
    Context context;
    boolean status;
    private JSONObject jsonObjectParameterArray;
    /**
     * Fields of the record being prepared, static so createJsonData reads whatever execute or
     * downloadImagesFromRecords assigned last; each call overwrites them.
     */
    private static String tableName = null;
    private static String PrimaryKeyName = null;
    private static String uniqueId = null;
    private static String url = null;
    private static JSONArray parameterArray = null;
    private static String folderName = null;
    private static String imageName = null;
    private static String title = null;
    private static String description = null;
    /**
     * Download ID returned by enqueue for the latest record; copied into the record so the
     * receiver can match a completion to it.
     */
    private long requestId;
    private static String imagePath;
    private static CallbackContext callbackContext = null;
    /**
     * Parallel lists filled by DownLoadReceiver in arrival order: entry i is the outcome and
     * download ID of the i-th completion, not of the i-th record.
     */
    private static ArrayList<Boolean> listStatus = new ArrayList<Boolean>();
    private static ArrayList<Long> listIds = new ArrayList<Long>();

    /**
     * One record per download queued by 'downloadImages'; its length is the number of completions
     * the receiver waits for before reporting.
     */
    private static JSONArray jsonArray = new JSONArray();


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Any call, whatever its action, drops the records and completions of the previous batch;
        // completions of that batch's downloads still running are then added to the fresh lists.
        if (jsonArray.length() > 0 || listStatus.size() > 0) {
            jsonArray = new JSONArray();
            listStatus = new ArrayList<Boolean>();
            listIds = new ArrayList<Long>();
            Log.d("sag", "exe called " + jsonArray);
        }

        if (action.equals("coolMethod")) {

            DirImg.callbackContext = callbackContext;
            context = cordova.getActivity().getApplicationContext();

                // This branch has no try, so a missing or non-object first argument throws
                // JSONException out of execute.
                JSONObject jsonObject = args.getJSONObject(0);

                // A missing url is not rejected here; it is reported only after parameterArray
                // passes its checks.
                if (jsonObject.has("url")) {
                    url = jsonObject.getString("url");
                } else {
                    url = null;
                }
                if (jsonObject.has("parameterArray")) {
                    parameterArray = jsonObject.getJSONArray("parameterArray");

                    // An empty parameterArray skips every check below, so the static fields keep
                    // the values an earlier call left.
                    if (parameterArray.length() > 0) {
                        jsonObjectParameterArray = parameterArray.getJSONObject(0);

                        // tableName, pk, uniqueId, imageName and folderName are required, each
                        // missing one ending the call with its own error; title and description
                        // default to empty strings.
                        if (jsonObjectParameterArray.has("tableName")) {
                            tableName = jsonObjectParameterArray.getString("tableName");
                            Log.d("tableName: ", tableName);
                        } else {
                            callbackContext.error("tableName not defined");
                            return true;
                        }
                        if (jsonObjectParameterArray.has("pk")) {
                            PrimaryKeyName = jsonObjectParameterArray.getString("pk");
                            Log.d("PrimaryKeyName: ", PrimaryKeyName);
                        } else {
                            callbackContext.error("PrimaryKeyName not defined");
                            return true;
                        }
                        if (jsonObjectParameterArray.has("uniqueId")) {
                            uniqueId = jsonObjectParameterArray.getString("uniqueId");
                            Log.d("uniqueId: ", uniqueId);
                        } else {
                            callbackContext.error("uniqueId not defined");
                            return true;
                        }
                        if (jsonObjectParameterArray.has("imageName")) {
                            imageName = jsonObjectParameterArray.getString("imageName");

                            Log.d("IMAGENAMESAG: ", imageName);
                        } else {
                            callbackContext.error("imageName not defined");
                            return true;
                        }
                        if (jsonObjectParameterArray.has("title")) {
                            title = jsonObjectParameterArray.getString("title");
                        } else {
                            title = "";
                        }
                        if (jsonObjectParameterArray.has("folderName")) {
                            folderName = jsonObjectParameterArray.getString("folderName");
                        } else {
                            callbackContext.error("folderName not defined");
                            return true;
                        }
                        if (jsonObjectParameterArray.has("description")) {
                            description = jsonObjectParameterArray.getString("description");
                        } else {
                            description = "";
                        }

                    }
                } else {
                    callbackContext.error("ParameterArray not defined");
                    return true;
                }

                // The reply carries coolMethod's boolean, as OK with true or ERROR with false, and
                // says only whether the download was queued, not whether it finished.
                if (url != null) {
                    status = coolMethod(url, imageName, folderName, title, description,context);
                    callbackContext.sendPluginResult(new PluginResult(status ? PluginResult.Status.OK : PluginResult.Status.ERROR, status));
                } else {
                    callbackContext.error("url not defined");
                }

            return true;
        } else if (action.equals("downloadImages")) {

            if (args.length() > 0) {

                try {
                    JSONObject jsonObject = args.getJSONObject(0);
                    if (jsonObject != null) {
                        JSONArray records = jsonObject.getJSONArray("records");
                        if (records.length() > 0) {
                            // downloadImagesFromRecords catches its own errors and its false
                            // return is ignored, so a bad record is skipped and only queued ones
                            // join the batch.
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject record = records.getJSONObject(i);
                                downloadImagesFromRecords(record,callbackContext);
                            }

                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }

            return true;

        }

        return false;
    }

    /**
     * Builds <external storage>/<folderName>/<imageName>.jpg, refuses it when its canonical form
     * lies outside external storage, removes any file there, creates the folder and queues the
     * download; returns true once queued and keeps no download ID or record.
     */
    public boolean coolMethod(String url, String imageName, String folderName, String title, String description,Context context) {
        File path = new File(Environment.getExternalStorageDirectory() + "/" + folderName);

        imagePath = path + "/" + imageName + ".jpg";

        // For example, with base /storage/emulated/0, folderName 'pics' and imageName 'a' give
        // /storage/emulated/0/pics/a.jpg and pass, while folderName '../x' resolves to
        // /storage/emulated/x/a.jpg and fails.
        if (!isInsideExternalStorage(new File(imagePath))) {
            return false;
        }

        Log.d("sag", "status is :" + imagePath);
        deleteImageIfExists(imagePath);
        if (!path.exists()) {
            path.mkdirs();
        }
        DownloadManager downloadManager = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri image_uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(image_uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle(title)
                .setDescription(description)
                .setDestinationUri(Uri.fromFile(new File(imagePath)));

        downloadManager.enqueue(request);

        return true;
    }

    /**
     * Queues one record's image like coolMethod, reading uniqueId, tableName, pk, folderName,
     * imageName and serverUrl with getString, so any missing key throws, is caught and yields
     * false; title and description default to empty through optString. On success the record is
     * added to jsonArray.
     */
    public boolean downloadImagesFromRecords(JSONObject jsonObject,CallbackContext callbackContext) {
        try {
            uniqueId = jsonObject.getString("uniqueId");
            tableName = jsonObject.getString("tableName");
            PrimaryKeyName = jsonObject.getString("pk");


            File path = new File(Environment.getExternalStorageDirectory() + "/" + jsonObject.getString("folderName"));

            imagePath = path + "/" + jsonObject.getString("imageName") + ".jpg";

            // Returning here, before enqueue, keeps rejected records out of jsonArray, so they are
            // not counted as awaited completions.
            if (!isInsideExternalStorage(new File(imagePath))) {
                return false;
            }

            Log.d("sag", "status is :" + jsonObject.getString("imageName"));
            deleteImageIfExists(imagePath);
            if (!path.exists()) {
                path.mkdirs();
            }

            DownloadManager downloadManager = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri image_uri = Uri.parse(jsonObject.getString("serverUrl"));
            DownloadManager.Request request = new DownloadManager.Request(image_uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false).setTitle(jsonObject.optString("title"))
                    .setDescription(jsonObject.optString("description"))
                    .setDestinationUri(Uri.fromFile(new File(imagePath)));

            Log.d("sag", "image url is :" + jsonObject.getString("serverUrl"));

            // requestId must be assigned before createJsonData, which copies it and the static
            // fields set above into the new record.
            requestId = downloadManager.enqueue(request);

            createJsonData(callbackContext);



            Log.w("sag","Request Id is :"+requestId);
            Log.d("sag","interface json array :"+jsonArray.length());

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called by DownloadImageBroadcast on a fresh instance; it only logs the size of the shared
     * jsonArray and changes no state.
     */
    @Override
    public void getStatus(Boolean downloadSuccessful) {
        Log.d("sag","interface json array //////:"+jsonArray.length());
    }

    public static class DownLoadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean stat = true;
            Log.d("sag", "Broadcast starts");
            String action = intent.getAction();
            try {
                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // A missing download-ID extra defaults to 0, and that same 0 is what gets
                    // stored in listIds below.
                    query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
                    DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = manager.query(query);
                    // If the query returns no row, nothing is recorded and this completion never
                    // counts toward the batch.
                    if (cursor.moveToFirst()) {
                        if (cursor.getCount() > 0) {
                            int statusCode = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS));

                            if (statusCode == DownloadManager.STATUS_SUCCESSFUL) {
                                String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                                try {
                                    Log.d("sag", "Download Complete :");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    stat = false;
                                }

                            } else {
                                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                                Log.d("sag", "Download Failed :" + reason);
                                stat = false;

                            }
                            try {
                                // For example, records with download IDs 11, 12 and 13 completing
                                // as 12 ok, 11 failed, 13 ok give listIds [12, 11, 13] and
                                // listStatus [true, false, true]; at the third arrival both sizes
                                // are 3, and record 11 maps to index 1, false.
                                listStatus.add(stat);
                                listIds.add(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
                                int listStatusSize = listStatus.size();
                                int objectCount = jsonArray.length();
                                // Report once every queued download has finished
                                if (listStatusSize == objectCount) {
                                    Log.d("sag", "status list size :" + listStatusSize);
                                    Log.d("sag", "status list size objcount :" + objectCount);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // A requestId absent from listIds makes indexOf return -1
                                        // and get throw, which the catch below absorbs, so nothing
                                        // is sent.
                                        stat = listStatus.get(listIds.indexOf(jsonArray.getJSONObject(i).getLong("requestId")));

                                        if (!stat) {


                                            // Failed records get a JSON null imageLocalPath only
                                            // on KitKat and later; on older releases they keep the
                                            // path.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                JSONObject dataRecord = jsonArray.getJSONObject(i);
                                                dataRecord.put("imageLocalPath", JSONObject.NULL);
                                            }

                                        }

                                    }

                                    Log.d("sag", "Json array size :" + jsonArray.length());
                                    // Reporting needs exact equality, so a completion that pushes
                                    // listStatus past the record count sends nothing more.
                                    sendRecords(jsonArray);

                                }

                                Log.d("CALLBACK: ", "status is :" + statusCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                    cursor.close();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the prefix
     * test; appending the separator rejects the base itself and siblings such as
     * /storage/emulated/0x for base /storage/emulated/0. A path that cannot be resolved counts as
     * outside.
     */
    private static boolean isInsideExternalStorage(File file) {
        try {
            String base = Environment.getExternalStorageDirectory().getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void deleteImageIfExists(String imagePath) {
        Log.d("DELETE IMAGE:", imagePath);

        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            if (imageFile.delete()) {
                Log.d("sag", "File deleted from sdcard :" + imageFile.getAbsolutePath());
            } else {
                Log.d("sag", "File not deleted from sdcard :" + imageFile.getAbsolutePath());

            }
        }
    }

    /**
     * Sends {"records": records} to the callback held by the first record, with keepCallback set
     * so the JavaScript callback stays registered after this result. An empty array throws at
     * getJSONObject(0), which is caught, so nothing is sent.
     */
    public static void sendRecords(JSONArray records) {
        JSONObject jsonObjects = new JSONObject();
        try {
            jsonObjects.put("records", records);
            Log.d("sag", "PRINT JSON ONE TIME:" + jsonObjects.toString());
            JSONObject firstRecord = records.getJSONObject(0);

            // createJsonData stored the CallbackContext itself as a value, and opt hands it back;
            // the callbacks in later records are not read.
            CallbackContext callback = (CallbackContext) firstRecord.opt("callback");
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObjects);
            result.setKeepCallback(true);
            callback.sendPluginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("sag", "Final json ----" + records);


    }

    /**
     * Appends one record built from the static fields and requestId to jsonArray and wraps the
     * array in jsonObject; putOpt leaves out the callback key when it is null. The returned
     * wrapper is ignored by downloadImagesFromRecords.
     */
    private JSONObject createJsonData(CallbackContext callbackContext) {
        JSONObject jsonObjects = new JSONObject();
        try {
            jsonObjects.put("imageLocalPath", imagePath);
            jsonObjects.put("tableName", tableName);
            jsonObjects.put("uniqueId", uniqueId);
            jsonObjects.put("pk", PrimaryKeyName);
            jsonObjects.put("requestId", requestId);
            jsonObjects.putOpt("callback",callbackContext);
            jsonArray.put(jsonObjects);

            jsonObject.put("records", jsonArray);
            Log.d("sag", "PRINT JSON EACH TIME:" + jsonObject.toString());
            Log.d("sag", "PATH SHOW WITH ID:" + imagePath + " ID::" + uniqueId);
            Log.d("sag", "Json array size :" + jsonArray.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

}
