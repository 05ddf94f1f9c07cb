/*
 * Receives DownloadManager completion broadcasts, looks up the finished download by its ID and
 * passes whether it succeeded to getStatus on a new DirImg. That getStatus only logs the size of
 * DirImg's static jsonArray, so this receiver neither records the outcome nor triggers sending the
 * records; DirImg.DownLoadReceiver does both.
 */
package cordova.plugin.dirimg;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public class DownloadImageBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("sag","Broadcast starts");
        String action = intent.getAction();
        try {
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                DownloadManager.Query query = new DownloadManager.Query();
                // A missing download-ID extra defaults to 0.
                query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // A DirImg made here has no Cordova setup, which getStatus does not need since it
                // only reads a static field.
                DirImg dirImg = new DirImg();
                Cursor cursor = manager.query(query);
                // If the query returns no row, getStatus is not called.
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() > 0) {
                        int status = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // Any status other than STATUS_SUCCESSFUL is reported as false and its
                        // reason logged.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                            try {
                                Log.d("sag","Download Complete :"+dirImg);
                                dirImg.getStatus(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            } else {
                            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            try {
                                dirImg.getStatus(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            Log.d("sag", "Download Failed :" + reason);


                        }


                    }

                }
                cursor.close();

            }

        }
  catch (Exception e){
      e.printStackTrace();
  }
    }


}
