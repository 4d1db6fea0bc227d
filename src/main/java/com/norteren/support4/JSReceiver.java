/*
 * Receives a broadcast, shows a short "Wakeup" toast, and then starts the first activity declared
 * in this app's package. The broadcast's action is passed along as the "receiverAction" extra. Any
 * failure, such as a package that declares no activities, is logged rather than thrown.
 */
package com.norteren.support4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

public class JSReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String pkg = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            String startActivityClassName = pi.activities[0].name;
            String wakeup = intent.getAction();
            Toast.makeText(context, "Wakeup", Toast.LENGTH_SHORT).show();
            Log.i("JSReceiver", "Starting activity " +startActivityClassName+ " for wakeup=" +wakeup );
            Intent i = new Intent(context, Class.forName(startActivityClassName));
            i.putExtra("receiverAction", wakeup);
            // NEW_TASK is required here because a receiver's context is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch(Throwable e) {
            Log.e("JSReceiver", "exception", e);
        }
    }

}
