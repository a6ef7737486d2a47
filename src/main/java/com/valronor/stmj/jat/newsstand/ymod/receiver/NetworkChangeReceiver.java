/*
 * Reacts to connectivity broadcasts by updating the application's network state and, when online,
 * starting network work. Callers get the one shared receiver instance from getInstance. onReceive
 * runs performOperationsBasedOnNetworkAvailability only for broadcasts that carry extras while the
 * app is in the foreground and the skip flag is clear. Any other broadcast clears the flag
 * instead, so calling setBroadcastRegisterEvent(true) skips exactly the next broadcast.
 */
package com.valronor.stmj.jat.newsstand.ymod.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valronor.stmj.jat.newsstand.ymod.app.ApplicationLifecycleHandler;
import com.valronor.stmj.jat.newsstand.ymod.app.JBSMApplication;
import com.valronor.stmj.jat.newsstand.ymod.ipauth.IpUtils;
import com.valronor.stmj.jat.newsstand.ymod.providers.JBSMSharedPreference;
import com.valronor.stmj.jat.newsstand.ymod.utils.AppUtils;

public class NetworkChangeReceiver extends BroadcastReceiver{

    /**
     * The field is volatile so that the double-checked lock in getInstance never hands another
     * thread a partly constructed object.
     */
    private static volatile NetworkChangeReceiver ourInstance;
    private boolean isBroadcastRegisterEvent = false;

    private NetworkChangeReceiver() {
        // Refuses to build a second object once the singleton exists.
        if (ourInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Method is used to get the instance of NetworkChangeReceiver object.
     */
    public static NetworkChangeReceiver getInstance() {
        if (ourInstance == null) {
            synchronized (NetworkChangeReceiver.class) {
                if (ourInstance == null) {
                    ourInstance = new NetworkChangeReceiver();
                }
            }
        }

        return ourInstance;
    }

    private boolean isBroadcastRegisterEvent(){
        return isBroadcastRegisterEvent;
    }

    private void performOperationsBasedOnNetworkAvailability(Context context){
        JBSMApplication jbsmApplication = (JBSMApplication) context.getApplicationContext();
        // When offline, it records that the download network dialog must be shown, marks the
        // application offline and stops there.
        if (!AppUtils.checkNetwork(context.getApplicationContext())) {
            JBSMSharedPreference.INSTANCE.setRequiredToDisplayNetworkDialogOnDownload(context, true);
            jbsmApplication.setNetworkAvailable(false);
            return;
        }

        JBSMSharedPreference.INSTANCE.setRequiredToDisplayNetworkDialogOnDownload(context, false);
        jbsmApplication.setNetworkAvailable(true);

        // Without external storage permission, the online state is still recorded, but IP
        // authentication and the network operations are skipped.
        if (!AppUtils.isPermissionGrantedForExternalStorage(context.getApplicationContext()))
            return;

        // IP authentication is started before handleNetworkOperations runs.
        new IpUtils().performIpAuthInBackground(context.getApplicationContext(), null);
        //Once we get the connectivity then run the network operations.

        AppUtils.handleNetworkOperations(context.getApplicationContext());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null && !isBroadcastRegisterEvent() && ApplicationLifecycleHandler.INSTANCE.isAppInForeground()) {
            performOperationsBasedOnNetworkAvailability(context);
        }else
            setBroadcastRegisterEvent(false);
    }

    /**
     * Method is used to set the flag which makes the next received broadcast be skipped.
     *
     * @param isChange Boolean to indicate the next broadcast should be skipped.
     */
    public void setBroadcastRegisterEvent(boolean isChange) {
        isBroadcastRegisterEvent = isChange;
    }
}
