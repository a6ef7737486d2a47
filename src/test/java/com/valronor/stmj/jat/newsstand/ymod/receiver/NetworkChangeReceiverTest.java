/*
 * Runs the app's connectivity handling end to end under Robolectric. Broadcasts reach
 * NetworkChangeReceiver as JBSMApplication registered it, and a local HttpServer on the
 * IP-authentication URL's port answers both the authentication request and the file downloads. The
 * tests check that the first broadcast after registration is skipped, that nothing runs without a
 * started activity, what offline and online broadcasts record with and without storage permission,
 * and how IpUtils and AppUtils record their results.
 */
package com.valronor.stmj.jat.newsstand.ymod.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valronor.stmj.jat.newsstand.ymod.R;
import com.valronor.stmj.jat.newsstand.ymod.app.JBSMApplication;
import com.valronor.stmj.jat.newsstand.ymod.database.JBSMContract.AuthenticationTable;
import com.valronor.stmj.jat.newsstand.ymod.database.JBSMContract.DownloadTable;
import com.valronor.stmj.jat.newsstand.ymod.download.manager.bean.DownloadInfo;
import com.valronor.stmj.jat.newsstand.ymod.ipauth.IpUtils;
import com.valronor.stmj.jat.newsstand.ymod.providers.JBSMSharedPreference;
import com.valronor.stmj.jat.newsstand.ymod.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The network-change handling as the app joins it, with a loopback server in place of the
 * IP-authentication server and the download host.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    private final JBSMApplication app = (JBSMApplication) RuntimeEnvironment.getApplication();
    /**
     * Synchronized because IpUtils calls its listener on a background thread while the test thread
     * reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String filesUrl;
    /**
     * Volatile because the server's thread reads it while a test may change it; 403 makes IpUtils
     * record the device as not entitled.
     */
    private volatile int ipAuthStatus = 403;
    /**
     * Set only by tests that start an activity, so stop knows whether there is one to tear down.
     */
    private ActivityController<Activity> activity;

    @Before
    public void startServer() throws IOException {
        URL ipAuthUrl = new URL(app.getString(R.string.ip_auth_url));
        // Binds the port of the ip_auth_url resource, so that URL must name an explicit port;
        // getPort would return -1 otherwise, and InetSocketAddress rejects that.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", ipAuthUrl.getPort()), 0);
        server.createContext(ipAuthUrl.getPath(), exchange -> respond(exchange, ipAuthStatus, new byte[0]));
        server.createContext("/files/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path ending in missing gets 404; other paths get 200 with a body naming the
            // path, e.g. served /files/a.pdf.
            respond(exchange, path.endsWith("missing") ? 404 : 200, ("served " + path).getBytes());
        });
        server.start();
        // Files are served by the same server, so download URLs share its host and port.
        filesUrl = "http://127.0.0.1:" + ipAuthUrl.getPort() + "/files/";
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For HttpServer, -1 means no body follows and 0 would mean a chunked body; the empty
        // array then writes nothing.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stop() {
        server.stop(0);
        // Stopping the activity takes back the start it added to ApplicationLifecycleHandler's
        // count, which lives in an enum instance and not in the application.
        if (activity != null)
            activity.pause().stop().destroy();
    }

    private void connectivityChange(boolean online) {
        // Clears the active network so getActiveNetworkInfo returns null, the value checkNetwork
        // reads; online broadcasts rely on Robolectric's default connected network.
        if (!online)
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void queue(Uri table, String fileName) {
        ContentValues values = new ContentValues();
        // The URL is the table key, which AppUtils later uses to update this row.
        values.put(DownloadTable.DOWNLOAD_URL, filesUrl + fileName);
        values.put(DownloadTable.FILE_NAME, fileName);
        values.put(DownloadTable.DOWNLOAD_STATUS, DownloadInfo.STATUS_PENDING);
        app.getContentResolver().insert(table, values);
    }

    private List<Integer> column(Uri table, String column) {
        List<Integer> values = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(table, null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getInt(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    /**
     * Listens for the two broadcasts AppUtils.download sends and records completions and pending
     * counts.
     */
    private void listenToDownloads() {
        DownloadActionChangeReceiver receiver = new DownloadActionChangeReceiver();
        IntentFilter filter = new IntentFilter("com.valronor.stmj.jat.newsstand.ymod.ACTION_DOWNLOADINGRECEIVER");
        filter.addAction("com.valronor.stmj.jat.newsstand.ymod.downloadingbroadcast");
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        receiver.setDownloadActionChangeListener(new DownloadActionChangeReceiver.OnDownloadActionListener() {
            @Override
            public void onDownloadInfoUpdated(DownloadInfo downloadInfo) {
            }

            @Override
            public void onDownloadCompleted(DownloadInfo downloadInfo) {
                events.add("completed " + downloadInfo.getFileName() + " " + downloadInfo.getDownloadStatus());
            }

            @Override
            public void onDownloadCancel(DownloadInfo downloadInfo) {
            }

            @Override
            public void onDownloadingUpdateBadge(int pendingDownloadCount) {
                events.add("badge " + pendingDownloadCount);
            }
        });
    }

    /**
     * Polls every 20 ms for up to 10 s and idles the main looper each time, so that broadcasts
     * sent from download threads are delivered; past the deadline it fails with timed out.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String savedFile(String fileName) throws IOException {
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), fileName).toPath()));
    }

    @Test
    public void firstBroadcastAfterStartIsSkippedThenOfflineIsRecorded() {
        activity = Robolectric.buildActivity(Activity.class).setup();
        // Set by hand so the skipped broadcast can be told apart: a handled offline broadcast
        // would clear it.
        app.setNetworkAvailable(true);

        // The first broadcast after JBSMApplication set its flag is skipped, so neither the
        // network flag nor the preference changes.
        connectivityChange(false);
        assertTrue(app.isNetworkAvailable());
        assertFalse(JBSMSharedPreference.INSTANCE.isRequiredToDisplayNetworkDialogOnDownload(app));

        // The second broadcast is handled: the network is marked unavailable and the dialog
        // preference is set.
        connectivityChange(false);
        assertFalse(app.isNetworkAvailable());
        assertTrue(JBSMSharedPreference.INSTANCE.isRequiredToDisplayNetworkDialogOnDownload(app));
    }

    @Test
    public void inBackgroundNothingRuns() {
        // No activity is started, so the app is in the background and even the second broadcast
        // records nothing.
        connectivityChange(false);
        connectivityChange(false);
        assertFalse(JBSMSharedPreference.INSTANCE.isRequiredToDisplayNetworkDialogOnDownload(app));
    }

    @Test
    public void onlineWithPermissionRunsIpAuthAndThePendingDownloads() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set to true first so that the online handling visibly clears it.
        JBSMSharedPreference.INSTANCE.setRequiredToDisplayNetworkDialogOnDownload(app, true);
        queue(DownloadTable.SEQUENTIAL_CONTENT_URI, "a.pdf");
        queue(DownloadTable.PARALLEL_CONTENT_URI, "b.pdf");
        listenToDownloads();

        connectivityChange(true);
        connectivityChange(true);
        // Four events means one completion and one badge for each of the two files; badge 0 comes
        // from the last to finish, and the auth row shows that IP auth is done.
        waitUntil(() -> events.contains("badge 0") && events.size() == 4
                && !column(AuthenticationTable.CONTENT_URI, AuthenticationTable.IS_ENTITLED).isEmpty());

        assertTrue(app.isNetworkAvailable());
        assertFalse(JBSMSharedPreference.INSTANCE.isRequiredToDisplayNetworkDialogOnDownload(app));
        // 0 because the server answers the IP-auth request with 403 by default.
        assertEquals(Arrays.asList(0), column(AuthenticationTable.CONTENT_URI, AuthenticationTable.IS_ENTITLED));
        assertEquals("served /files/a.pdf", savedFile("a.pdf"));
        assertEquals("served /files/b.pdf", savedFile("b.pdf"));
        assertTrue(events.contains("completed a.pdf " + DownloadInfo.STATUS_COMPLETED));
        assertTrue(events.contains("completed b.pdf " + DownloadInfo.STATUS_COMPLETED));
        assertEquals(Arrays.asList(DownloadInfo.STATUS_COMPLETED), column(DownloadTable.SEQUENTIAL_CONTENT_URI, DownloadTable.DOWNLOAD_STATUS));
        assertEquals(Arrays.asList(DownloadInfo.STATUS_COMPLETED), column(DownloadTable.PARALLEL_CONTENT_URI, DownloadTable.DOWNLOAD_STATUS));
    }

    @Test
    public void onlineWithoutPermissionOnlyRecordsTheNetworkState() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup();
        queue(DownloadTable.SEQUENTIAL_CONTENT_URI, "a.pdf");

        connectivityChange(true);
        connectivityChange(true);
        // There is no event to wait for when work should not start, so the test sleeps briefly to
        // give any background thread time to act.
        Thread.sleep(300);

        assertTrue(app.isNetworkAvailable());
        assertTrue(column(AuthenticationTable.CONTENT_URI, AuthenticationTable.IS_ENTITLED).isEmpty());
        assertEquals(Arrays.asList(DownloadInfo.STATUS_PENDING), column(DownloadTable.SEQUENTIAL_CONTENT_URI, DownloadTable.DOWNLOAD_STATUS));
    }

    @Test
    public void ipAuthRecordsTheServersAnswerInPlaceOfTheLastOne() throws Exception {
        // join waits for the background thread, so the row is there when it is read.
        new IpUtils().performIpAuthInBackground(app, null).join();
        assertEquals(Arrays.asList(0), column(AuthenticationTable.CONTENT_URI, AuthenticationTable.IS_ENTITLED));

        ipAuthStatus = 200;
        new IpUtils().performIpAuthInBackground(app, isEntitled -> events.add("entitled " + isEntitled)).join();
        // There is still one row: the second answer took the place of the first under the same ip
        // auth type.
        assertEquals(Arrays.asList(1), column(AuthenticationTable.CONTENT_URI, AuthenticationTable.IS_ENTITLED));
        assertEquals(Arrays.asList("entitled true"), events);
    }

    @Test
    public void ipAuthRecordsNothingWhenTheServerCannotBeReached() throws Exception {
        // With the server stopped the connection fails, so IpUtils records no row and does not
        // call the listener.
        server.stop(0);
        new IpUtils().performIpAuthInBackground(app, isEntitled -> events.add("entitled " + isEntitled)).join();
        assertTrue(column(AuthenticationTable.CONTENT_URI, AuthenticationTable.IS_ENTITLED).isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void downloadAnswered404LeavesTheRowFailed() throws Exception {
        queue(DownloadTable.SEQUENTIAL_CONTENT_URI, "missing");
        listenToDownloads();

        AppUtils.handleNetworkOperations(app);
        waitUntil(() -> events.contains("badge 0"));

        assertEquals(Arrays.asList(DownloadInfo.STATUS_FAILED), column(DownloadTable.SEQUENTIAL_CONTENT_URI, DownloadTable.DOWNLOAD_STATUS));
        // saveFile returns on the 404 before opening the output file, so no file is created.
        assertFalse(new File(app.getExternalFilesDir(null), "missing").exists());
    }
}
