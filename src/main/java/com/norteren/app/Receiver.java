/*
 * Declares a broadcast receiver node with two entry points. setup schedules onReceive, and
 * appSetup optionally registers the BroadcastReceiver class named after this node at runtime for
 * the intent filter's action. Registration builds the class name from the package name plus the
 * node name, instantiates it by reflection and expands the action string first.
 */
package com.norteren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.EasyApp;
import com.norteren.ab.easy.Scope;
import com.norteren.app.app.Component;
import com.norteren.app.intent.Filter;

public class Receiver extends Component {

  private BooleanValue exported;
  private BooleanValue registerOnStart;
  private Action onReceive;
  private Filter intentFilter;

  @Override
  public void setup(Easy easy) {
    super.setup(easy);
    // onReceive is deferred with runLater and runs once, in a new scope, only in the Easy of the
    // receiver class named after this node (App.setup also loads receivers to register them).
    if (onReceive != null && easy.receiver != null
        && easy.receiver.getClass().getSimpleName().equals(getName())) {
      easy.runLater(new Runnable() {
        @Override
        public void run() {
          executeOnReceive(makeNewScope());
        }
      });
    }
  }

  public void executeOnReceive(Scope scope) {
    easy.execute(onReceive, scope);
  }

  public void appSetup() {
    // A per-class flag in the app bundle, such as <package>.MyReceiver.registered, makes later
    // calls return early; it is set before the class loads, so it stays set even if loading fails.
    if (registerOnStart != null && registerOnStart.getBoolean()) {
      Context ctx = EasyApp.getAppContext();
      var className = ctx.getPackageName() + "." + getName();
      Bundle bundle = EasyApp.getBundle();
      var flag = className + ".registered";
      if (bundle.getBoolean(flag, false)) {
        return;
      }
      bundle.putBoolean(flag, true);
      Class<?> cls;
      try {
        cls = Class.forName(className);
      } catch (Throwable t) {
        throw new AppError(t);
      }
      BroadcastReceiver receiver;
      try {
        receiver = (BroadcastReceiver) cls.newInstance();
      } catch (Throwable t) {
        throw new AppError(t);
      }
      String a = intentFilter != null ? intentFilter.getAction() : null;
      // Without a filter action nothing is registered, although the flag is already set.
      if (a != null) {
        // A leading dot gets the package name prepended, so ".MY_ACTION" becomes
        // <package>.MY_ACTION. "ACTION_BOOT_COMPLETED" is read from the Intent constant of that
        // name, falling back to android.intent.action. plus the text after the seven-character
        // prefix. Other strings are used unchanged.
        int dot = a.indexOf('.');
        if (dot == 0) {
          a = ctx.getPackageName() + a;
        } else {
          if (dot < 0 && a.startsWith("ACTION_")) {
            try {
              var f = android.content.Intent.class.getField(a);
              a = (String) f.get(null);
            } catch (Throwable t) {
              Log.i("Receiver", "Could not get field from Intent: " + t.toString());
              a = "android.intent.action." + a.substring(7);
            }
          }
        }
        IntentFilter filter = new IntentFilter(a);
        // Exported defaults to true when it is not declared.
        ctx.registerReceiver(receiver, filter,
            (exported != null ? exported.getBoolean() : true) ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        Log.i("Receiver", "Receiver " + getName() + " registered for action=" + a);
      }
    }
  }

}
