/*
 * Restarts playback when the network comes back and records in the StreamingPrefs store whether
 * the connection is down. On each broadcast, if a network connection exists, canStartStream reads
 * the stored LostConnection and AllowAutoStart flags, and if both are set the reset command is
 * sent to AudioPlayerService. updateConnectionLost then rewrites LostConnection from the current
 * network state. The check has to come before the update, because the update sets the flag to
 * false whenever the network is up.
 */
package com.valrevia.ntv.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valrevia.ntv.utility.AppUtility;

public class ConnectivityBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtility.haveNetworkConnection(context)) {
            // bağlantı varsa oynatmayı yeniden başlatıyoruz
            if (canStartStream(context)) {
                Intent loadIntent = new Intent(context, AudioPlayerService.class);
                loadIntent.setAction(AudioPlayerService.SERVICE_COMMAND_RESET);
                context.startService(loadIntent);
            }
        }
        // bağlantı durumunu konfig dosyasina güncelle
        updateConnectionLost(context);
    }

    // otomatik oynatma izni var mi ?
    private boolean canStartStream(Context context) {
        boolean ret;

        ret = false;

        SharedPreferences pref = context.getSharedPreferences("StreamingPrefs", Context.MODE_PRIVATE);
        if (pref != null) {
            boolean lostConnection = pref.getBoolean("LostConnection", false);
            boolean allowAutoStart = pref.getBoolean("AllowAutoStart", false);
            // Both flags default to false when absent, so auto start happens only after a recorded
            // loss and when auto start is allowed.
            if (lostConnection && allowAutoStart) {
                ret = true;
            }
        }
        return ret;
    }

    // update connection status on Prefs
    public void updateConnectionLost(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("StreamingPrefs", Context.MODE_PRIVATE);
        if (pref != null) {
            boolean connected = AppUtility.haveNetworkConnection(context);
            SharedPreferences.Editor prefsEditor = pref.edit();
            // Stored inverted: true means this broadcast saw no connection, and canStartStream
            // reads that on the next broadcast.
            prefsEditor.putBoolean("LostConnection", !connected);
            prefsEditor.apply();
        }
    }
}
