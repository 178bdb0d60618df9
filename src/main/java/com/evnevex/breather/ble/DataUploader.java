/*
 * Sends one breather's stored log to the server in the background and announces the result.
 * startUpload launches UploadTask, whose doInBackground reads the file, posts its raw bytes and
 * parses the answer, and whose onPostExecute turns that into broadcasts on the main thread. The
 * HTTP status is kept in a task field so the broadcast step can see a 401 even though the returned
 * value is then -1.
 */
package com.evnevex.breather.ble;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.evnevex.breather.ServerApi;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Uploads a breather's saved log file (named by its address without colons) for the signed-in
 * user, then broadcasts DOWNLOAD_FINISHED with the index of the last packet the server holds, or
 * -1 when the upload failed, which keeps the data pending. The server refusing the user (401)
 * also broadcasts LOG_OUT.
 */
public class DataUploader {
    static final String TAG = DataUploader.class.getSimpleName();

    private final Context context;
    private final BreatherSync breather;

    public DataUploader(Context context, BreatherSync breather) {
        this.context = context;
        this.breather = breather;
    }

    public void startUpload() {
        new UploadTask().execute();
    }

    private class UploadTask extends AsyncTask<Void, Void, Integer> {
        private int status;

        @Override
        protected Integer doInBackground(Void... args) {
            try {
                // The address with colons removed names both the file and the URL segment, so
                // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                String filename = breather.breatherAddress.replace(":", "");
                File file = new File(context.getFilesDir(), filename);
                // The whole file is read into one array sized from its length, and a missing file
                // throws and ends as -1.
                byte[] log = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(log);
                }
                String userId = context.getSharedPreferences("evnevex_user_prefs", Context.MODE_PRIVATE).getString("userId", "");
                StringBuilder answer = new StringBuilder();
                status = ServerApi.post("users/" + userId + "/breathers/" + filename + "/logs",
                        "application/octet-stream", log, answer);
                if (status != 200)
                    return -1;
                // A 200 answer must carry an integer "lastIndex", so {"lastIndex": 57} broadcasts
                // 57.
                return new JSONObject(answer.toString()).getInt("lastIndex");
            } catch (Exception e) {
                Log.w(TAG, "upload failed: " + breather.breatherAddress, e);
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer lastIndex) {
            // status is still 0 when the post was never made, so only a real 401 logs out, and
            // LOG_OUT goes out before DOWNLOAD_FINISHED.
            if (status == 401)
                context.sendBroadcast(new Intent("com.evnevex.breather.LOG_OUT"));
            Intent intent = new Intent("com.evnevex.breather.DOWNLOAD_FINISHED");
            intent.putExtra("breather_address", breather.breatherAddress);
            intent.putExtra("last_index", (int) lastIndex);
            context.sendBroadcast(intent);
        }
    }
}
