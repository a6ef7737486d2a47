/*
 * Checks how the two download receivers turn broadcasts into listener calls.
 * ArticleDownloadReceiver stamps the delivering action on the DownloadInfo for its listener, and
 * DownloadActionChangeReceiver routes each action, and each result status, to a different
 * callback. Receivers are registered on the application, and broadcasts are delivered by idling
 * the main looper.
 */
package com.valronor.stmj.jat.newsstand.ymod.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.valronor.stmj.jat.newsstand.ymod.download.manager.bean.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiversTest {

    /**
     * These are the actions the two receivers handle; AppUtils also sends the last two after each
     * download.
     */
    private static final String MEDIA_INFO = "com.valronor.stmj.jat.newsstand.ymod.intent.action.GET_DOWNLOADED_ARTICLE_ISSUE_MEDIA_INFO";
    private static final String ARTICLE_STATUS = "com.valronor.stmj.jat.newsstand.ymod.intent.action.GET_DOWNLOADED_ARTICLE_STATUS";
    private static final String DETAILS = "com.valronor.stmj.jat.newsstand.ymod.ACTION_DOWNLOAD_DETAILS";
    private static final String DOWNLOADING_RECEIVER = "com.valronor.stmj.jat.newsstand.ymod.ACTION_DOWNLOADINGRECEIVER";
    private static final String DOWNLOADING_BROADCAST = "com.valronor.stmj.jat.newsstand.ymod.downloadingbroadcast";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private void register(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // One filter holds every given action, so a single receiver hears all of them.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void send(String action, DownloadInfo downloadInfo) {
        // Every broadcast carries a pending count of 3, which only the badge callback reads.
        Intent intent = new Intent(action).putExtra("extra_total_pending_download_count", 3);
        // When the info is null the extra is left out, to check that a receiver ignores such a
        // broadcast.
        if (downloadInfo != null)
            intent.putExtra("extra_download_info", downloadInfo);
        app.sendBroadcast(intent);
        // Receivers run on the main looper, and idling it delivers the broadcast before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Status 0 matches none of the DownloadInfo constants and is used where the status does not
     * matter.
     */
    private static DownloadInfo info(int status) {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setDownloadStatus(status);
        return downloadInfo;
    }

    @Test
    public void articleDownloadReceiverStampsEitherActionForTheListener() {
        ArticleDownloadReceiver receiver = new ArticleDownloadReceiver();
        register(receiver, MEDIA_INFO, ARTICLE_STATUS);
        DownloadInfo withoutListener = info(0);
        send(MEDIA_INFO, withoutListener);
        // With no listener set the receiver reports nothing, and the sent object's action stays
        // null.
        assertNull(withoutListener.getDownloadIntentFilterAction());

        receiver.setDownloadStatusChangeListener(downloadInfo -> events.add(downloadInfo.getDownloadIntentFilterAction()));
        send(MEDIA_INFO, info(0));
        send(ARTICLE_STATUS, info(0));
        // A broadcast without extra_download_info produces no event, so only the two actions above
        // are recorded.
        send(ARTICLE_STATUS, null);

        assertEquals(Arrays.asList(MEDIA_INFO, ARTICLE_STATUS), events);
    }

    @Test
    public void downloadActionChangeReceiverReportsEachActionToItsCallback() {
        DownloadActionChangeReceiver receiver = new DownloadActionChangeReceiver();
        register(receiver, DETAILS, DOWNLOADING_RECEIVER, DOWNLOADING_BROADCAST);
        receiver.setDownloadActionChangeListener(new DownloadActionChangeReceiver.OnDownloadActionListener() {
            @Override
            public void onDownloadInfoUpdated(DownloadInfo downloadInfo) {
                events.add("updated " + downloadInfo.getDownloadIntentFilterAction());
            }

            @Override
            public void onDownloadCompleted(DownloadInfo downloadInfo) {
                events.add("completed " + downloadInfo.getDownloadStatus());
            }

            @Override
            public void onDownloadCancel(DownloadInfo downloadInfo) {
                events.add("cancel " + downloadInfo.getDownloadStatus());
            }

            @Override
            public void onDownloadingUpdateBadge(int pendingDownloadCount) {
                events.add("badge " + pendingDownloadCount);
            }
        });

        // DETAILS goes to onDownloadInfoUpdated with the action stamped on the info.
        send(DETAILS, info(0));
        // On ACTION_DOWNLOADINGRECEIVER the status decides the callback: STATUS_COMPLETED calls
        // onDownloadCompleted, and another value such as 45 calls onDownloadCancel.
        send(DOWNLOADING_RECEIVER, info(DownloadInfo.STATUS_COMPLETED));
        send(DOWNLOADING_RECEIVER, info(45));
        // downloadingbroadcast calls onDownloadingUpdateBadge with the extra's count, 3 here; the
        // same action without download info calls nothing, so the badge event appears only once.
        send(DOWNLOADING_BROADCAST, info(0));
        send(DOWNLOADING_BROADCAST, null);

        assertEquals(Arrays.asList("updated " + DETAILS, "completed " + DownloadInfo.STATUS_COMPLETED, "cancel 45",
                "badge 3"), events);
    }
}
