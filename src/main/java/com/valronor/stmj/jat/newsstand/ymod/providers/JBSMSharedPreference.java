/*
 * Keeps one flag in the app's private preferences file: whether a network dialog must be shown on
 * download.
 */
package com.valronor.stmj.jat.newsstand.ymod.providers;

import android.content.Context;

public enum JBSMSharedPreference {
    INSTANCE;

    private static final String PREFERENCE_NAME = "jbsm_preferences";
    private static final String KEY_DISPLAY_NETWORK_DIALOG_ON_DOWNLOAD = "display_network_dialog_on_download";

    public void setRequiredToDisplayNetworkDialogOnDownload(Context context, boolean isRequired) {
        // apply writes to disk in the background, but the new value can be read at once within the
        // same process.
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DISPLAY_NETWORK_DIALOG_ON_DOWNLOAD, isRequired).apply();
    }

    public boolean isRequiredToDisplayNetworkDialogOnDownload(Context context) {
        // A flag that was never set reads as false.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_DISPLAY_NETWORK_DIALOG_ON_DOWNLOAD, false);
    }
}
