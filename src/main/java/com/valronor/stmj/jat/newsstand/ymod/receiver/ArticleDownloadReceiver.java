/*
 * Relays article download broadcasts to one registered listener. onReceive handles the
 * issue-media-info action and the status action the same way: it reads the DownloadInfo extra,
 * stamps it with the matching action string and passes it to onArticleDownload. The listener tells
 * the two apart only by that stamped action. A broadcast that arrives before
 * setDownloadStatusChangeListener is called, or that has no extra, is dropped.
 */
package com.valronor.stmj.jat.newsstand.ymod.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valronor.stmj.jat.newsstand.ymod.download.manager.bean.DownloadInfo;

public class ArticleDownloadReceiver extends BroadcastReceiver {
    /**
     * Only one listener is held, so a later set call replaces the earlier one, and passing null
     * stops all delivery.
     */
    private ArticleDownloadReceiver.OnDownloadStatusChangeListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null)
            return;

        if(intent.getAction().equalsIgnoreCase("com.valronor.stmj.jat.newsstand.ymod.intent.action.GET_DOWNLOADED_ARTICLE_ISSUE_MEDIA_INFO")){
            DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra("extra_download_info");

            if(listener == null || downloadInfo==null)
                return;
            downloadInfo.setDownloadIntentFilterAction(intent.getAction());
            listener.onArticleDownload(downloadInfo);
        }else if(intent.getAction().equalsIgnoreCase("com.valronor.stmj.jat.newsstand.ymod.intent.action.GET_DOWNLOADED_ARTICLE_STATUS")){
            DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra("extra_download_info");

            if(listener == null || downloadInfo==null)
                return;

            downloadInfo.setDownloadIntentFilterAction(intent.getAction());
            listener.onArticleDownload(downloadInfo);
        }
    }

    public void setDownloadStatusChangeListener(ArticleDownloadReceiver.OnDownloadStatusChangeListener listener){
        this.listener = listener;
    }

    public interface OnDownloadStatusChangeListener{
        void onArticleDownload(DownloadInfo downloadInfo);
    }
}
