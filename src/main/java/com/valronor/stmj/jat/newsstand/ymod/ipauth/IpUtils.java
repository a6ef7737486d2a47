package com.valronor.stmj.jat.newsstand.ymod.ipauth;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.valronor.stmj.jat.newsstand.ymod.R;
import com.valronor.stmj.jat.newsstand.ymod.database.JBSMContract;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class IpUtils {

    private static final String TAG = "IpUtils";
    private static final String AUTH_TYPE_IP = "ip";

    /**
     * Method is used to ask the IP-authentication server, in a background thread, whether this
     * device's network is entitled to the content, and to record the answer in AuthenticationTbl.
     * Nothing is recorded when the server can't be reached.
     *
     * @param listener Told the answer when not null.
     * @return The background thread.
     */
    public Thread performIpAuthInBackground(final Context context, final OnIpAuthListener listener) {
        Thread thread = new Thread(() -> performIpAuth(context, listener));
        thread.start();
        return thread;
    }

    private void performIpAuth(Context context, OnIpAuthListener listener) {
        boolean isEntitled;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.ip_auth_url)).openConnection();
            try {
                isEntitled = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "IP-authentication server not reached", e);
            return;
        }

        ContentValues values = new ContentValues();
        values.put(JBSMContract.AuthenticationTable.AUTH_TYPE, AUTH_TYPE_IP);
        values.put(JBSMContract.AuthenticationTable.IS_ENTITLED, isEntitled ? 1 : 0);
        values.put(JBSMContract.AuthenticationTable.AUTH_TIME, System.currentTimeMillis());
        context.getContentResolver().insert(JBSMContract.AuthenticationTable.CONTENT_URI, values);

        if (listener != null)
            listener.onIpAuthCompleted(isEntitled);
    }

    public interface OnIpAuthListener {
        void onIpAuthCompleted(boolean isEntitled);
    }
}
