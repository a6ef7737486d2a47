/*
 * Turns download broadcasts into typed callbacks on one OnDownloadActionListener. onReceive first
 * requires a DownloadInfo extra for every action and then branches on the action. The details
 * action goes to onDownloadInfoUpdated, the downloading-receiver action goes to cancel or
 * completed depending on status, and the downloading broadcast goes to the badge count. Each
 * branch stamps the action onto the DownloadInfo before calling out, and nothing is delivered
 * until setDownloadActionChangeListener has supplied a listener.
 */
package com.valronor.stmj.jat.newsstand.ymod.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valronor.stmj.jat.newsstand.ymod.download.manager.bean.DownloadInfo;

public class DownloadActionChangeReceiver extends BroadcastReceiver {
    private OnDownloadActionListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra("extra_download_info");

        // The extra is required even for the badge action, whose callback uses only the pending
        // count, so a badge broadcast without it is ignored.
        if (downloadInfo == null)
            return;

        if (intent.getAction().equalsIgnoreCase("com.valronor.stmj.jat.newsstand.ymod.ACTION_DOWNLOAD_DETAILS")) {

            if (listener != null) {
                downloadInfo.setDownloadIntentFilterAction(intent.getAction());
                listener.onDownloadInfoUpdated(downloadInfo);
            }
        } else if(intent.getAction().equalsIgnoreCase("com.valronor.stmj.jat.newsstand.ymod.ACTION_DOWNLOADINGRECEIVER")){
            if(listener != null) {
                downloadInfo.setDownloadIntentFilterAction(intent.getAction());
                // A status of exactly 45 routes to onDownloadCancel, and any other status value is
                // treated as completed.
                if(downloadInfo.getDownloadStatus() == 45){
                    listener.onDownloadCancel(downloadInfo);
                }else
                    listener.onDownloadCompleted(downloadInfo);
            }

        }else if(intent.getAction().equalsIgnoreCase("com.valronor.stmj.jat.newsstand.ymod.downloadingbroadcast")){
            if(listener != null) {
                downloadInfo.setDownloadIntentFilterAction(intent.getAction());
                // If the count extra is missing, it defaults to 0.
                listener.onDownloadingUpdateBadge(intent.getIntExtra("extra_total_pending_download_count", 0));
            }
        }
    }

    public void setDownloadActionChangeListener(DownloadActionChangeReceiver.OnDownloadActionListener listener) {
        this.listener = listener;
    }

    public interface OnDownloadActionListener {
        void onDownloadInfoUpdated(DownloadInfo downloadInfo);
        void onDownloadCompleted(DownloadInfo downloadInfo);
        void onDownloadCancel(DownloadInfo downloadInfo);
        void onDownloadingUpdateBadge(int pendingDownloadCount);
    }
}
