/*
 * Started service that builds an Easy set up for service use in onCreate and forwards start and
 * destroy to its easyService.
 */
package com.norteren.ab.easy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class EasyService extends Service {
    Easy easy;

    @Override
    public void onCreate() {
        Log.i("EasyService", "onCreate");
        super.onCreate();
        easy = new Easy();
        easy.setupForService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("EasyService",
                "onStartCommand flags=" + flags
                        + ", startId=" + startId
                        + ", intent=" + (intent == null ? "null" : intent.toUri(0)));
        // The START_* value returned by easyService decides whether the system restarts the
        // service after killing it.
        return easy.easyService.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        easy.easyService.onDestroy();
        easy.shutDown();
        super.onDestroy();
        Log.i("EasyService", "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; clients can only start the service.
        return null;
    }
}
