/*
 * Sets up app-wide state at start by registering the foreground tracker and the connectivity
 * receiver, and holds a network-available flag that other code reads and writes.
 */
package com.valronor.stmj.jat.newsstand.ymod.app;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.valronor.stmj.jat.newsstand.ymod.receiver.NetworkChangeReceiver;

public class JBSMApplication extends Application {

    private boolean isNetworkAvailable;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the receiver so that connectivity broadcasts, once handled, already
        // see started activities counted.
        registerActivityLifecycleCallbacks(ApplicationLifecycleHandler.INSTANCE);
        // A new registration is handed the sticky connectivity broadcast at once; the flag skips it.
        NetworkChangeReceiver.getInstance().setBroadcastRegisterEvent(true);
        registerReceiver(NetworkChangeReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        isNetworkAvailable = networkAvailable;
    }
}
