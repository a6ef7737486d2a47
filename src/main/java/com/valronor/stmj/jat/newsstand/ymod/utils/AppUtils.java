/*
 * Provides network and storage checks and resumes queued downloads. handleNetworkOperations reads
 * the pending rows of both download tables, passes each to download, which fetches the file with
 * saveFile, writes COMPLETED or FAILED back to that row and broadcasts the result along with how
 * many downloads are still pending.
 */
package com.valronor.stmj.jat.newsstand.ymod.utils;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.valronor.stmj.jat.newsstand.ymod.database.JBSMContract.DownloadTable;
import com.valronor.stmj.jat.newsstand.ymod.download.manager.bean.DownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    private static final String TAG = "AppUtils";

    public static boolean checkNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that counts as not
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isPermissionGrantedForExternalStorage(Context context) {
        // Checks the permission for this process's own pid and uid, so the result reflects what
        // the app itself holds.
        return context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Method is used to resume the pending downloads in a background thread: those of
     * parallel_download all at once, those of sequential_download one after another.
     */
    public static void handleNetworkOperations(final Context context) {
        // The whole pass runs off the caller's thread because it queries the provider and makes
        // network calls.
        new Thread(() -> {
            // Each parallel row gets its own thread, and all of them start before the sequential
            // loop begins, so they overlap with it and with each other.
            for (DownloadInfo downloadInfo : getPendingDownloads(context, DownloadTable.PARALLEL_CONTENT_URI)) {
                new Thread(() -> download(context, DownloadTable.PARALLEL_CONTENT_URI, downloadInfo)).start();
            }
            // Both lists are read once, so rows queued after this point wait for the next call.
            for (DownloadInfo downloadInfo : getPendingDownloads(context, DownloadTable.SEQUENTIAL_CONTENT_URI)) {
                download(context, DownloadTable.SEQUENTIAL_CONTENT_URI, downloadInfo);
            }
        }).start();
    }

    private static List<DownloadInfo> getPendingDownloads(Context context, Uri tableUri) {
        List<DownloadInfo> downloads = new ArrayList<>();
        // Only rows with status 1 (STATUS_PENDING) are returned; an empty table gives an empty
        // list.
        Cursor cursor = context.getContentResolver().query(tableUri, null, DownloadTable.DOWNLOAD_STATUS + " = ?",
                new String[]{String.valueOf(DownloadInfo.STATUS_PENDING)}, null);
        try {
            while (cursor.moveToNext()) {
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.setDownloadUrl(cursor.getString(cursor.getColumnIndexOrThrow(DownloadTable.DOWNLOAD_URL)));
                downloadInfo.setFileName(cursor.getString(cursor.getColumnIndexOrThrow(DownloadTable.FILE_NAME)));
                downloadInfo.setDownloadStatus(DownloadInfo.STATUS_PENDING);
                downloads.add(downloadInfo);
            }
        } finally {
            cursor.close();
        }
        return downloads;
    }

    /**
     * Downloads one file, records its status in its row and tells DownloadActionChangeReceiver.
     */
    private static void download(Context context, Uri tableUri, DownloadInfo downloadInfo) {
        downloadInfo.setDownloadStatus(saveFile(context, downloadInfo) ? DownloadInfo.STATUS_COMPLETED : DownloadInfo.STATUS_FAILED);
        ContentValues values = new ContentValues();
        values.put(DownloadTable.DOWNLOAD_STATUS, downloadInfo.getDownloadStatus());
        // download_url is the table's key, so this updates at most the one row for this file.
        context.getContentResolver().update(tableUri, values, DownloadTable.DOWNLOAD_URL + " = ?",
                new String[]{downloadInfo.getDownloadUrl()});

        context.sendBroadcast(new Intent("com.valronor.stmj.jat.newsstand.ymod.ACTION_DOWNLOADINGRECEIVER")
                .putExtra("extra_download_info", downloadInfo));
        // Counted after the update above, so this file is no longer included; with one sequential
        // and one parallel file queued, the first to finish sees 1 and the last sees 0.
        int pendingDownloadCount = getPendingDownloads(context, DownloadTable.SEQUENTIAL_CONTENT_URI).size()
                + getPendingDownloads(context, DownloadTable.PARALLEL_CONTENT_URI).size();
        context.sendBroadcast(new Intent("com.valronor.stmj.jat.newsstand.ymod.downloadingbroadcast")
                .putExtra("extra_total_pending_download_count", pendingDownloadCount)
                .putExtra("extra_download_info", downloadInfo));
    }

    private static boolean saveFile(Context context, DownloadInfo downloadInfo) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadInfo.getDownloadUrl()).openConnection();
            try {
                // A non-200 answer returns before the output file is opened, so no file is
                // created; the finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return false;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null), downloadInfo.getFileName()))) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at the end of the stream; each pass writes only the bytes
                    // actually read.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including an unreachable host, is logged here and becomes
            // STATUS_FAILED in download.
            Log.w(TAG, "Download failed: " + downloadInfo.getDownloadUrl(), e);
            return false;
        }
    }
}
