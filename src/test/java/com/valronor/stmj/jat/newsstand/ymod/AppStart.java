package com.valronor.stmj.jat.newsstand.ymod;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.valronor.stmj.jat.newsstand.ymod.app.JBSMApplication;
import com.valronor.stmj.jat.newsstand.ymod.database.JBSMContract.AuthenticationTable;
import com.valronor.stmj.jat.newsstand.ymod.database.JBSMContract.DownloadTable;
import com.valronor.stmj.jat.newsstand.ymod.providers.JBSMSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (README: mvn -B test -Dtest=AppStart). Robolectric
 * creates JBSMApplication from the manifest; this class does the host's part: an activity in the
 * foreground, the storage permission granted, the network connected, the connectivity broadcasts
 * delivered (the first is the one a new registration gets at once). It then prints what the app recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        JBSMApplication app = (JBSMApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric reports a connected network by default.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 100 && count(AuthenticationTable.CONTENT_URI) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("network available: " + app.isNetworkAvailable());
        System.out.println("network dialog required on download: "
                + JBSMSharedPreference.INSTANCE.isRequiredToDisplayNetworkDialogOnDownload(app));
        print("AuthenticationTbl", AuthenticationTable.CONTENT_URI);
        print("sequential_download", DownloadTable.SEQUENTIAL_CONTENT_URI);
        print("parallel_download", DownloadTable.PARALLEL_CONTENT_URI);
    }

    private static int count(Uri table) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static void print(String name, Uri table) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            System.out.println(name + ": " + cursor.getCount() + " row(s)");
            while (cursor.moveToNext()) {
                System.out.println("  " + DatabaseUtils.dumpCurrentRowToString(cursor).replaceAll("\\s+", " "));
            }
        }
    }
}
