/*
 * Clears every notification this app has posted when the user removes the app's task, for example
 * by swiping it out of the recent apps list.
 */
package com.valrevia.ntv;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class StopService extends Service {
    public StopService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind request reaching onBind throws UnsupportedOperationException, so this service can
        // only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

}
