/*
 * Runs script-defined actions at three points in an Android service's life: creation, each start
 * command and destruction. Each hook gets a fresh scope from makeNewScope, and a hook with no
 * action is skipped. The start hook receives the intent, flags and startId as scope variables. It
 * can choose the restart mode by leaving an Integer result in that scope.
 */
package com.norteren.app;

import android.content.Intent;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.app.Component;
import com.norteren.app.intent.Filter;
import com.norteren.app.service.Features;
import com.norteren.app.service.ForegroundType;

public class Service extends Component {
    private BooleanValue exported;
    
    private StringValue permission;
    
    private Action onCreate;
    
    private Action onStartCommand;
    
    private Action onDestroy;
    
    private ForegroundType foregroundType;
    
    private Features features;
    
    private Filter intentFilter;
    
    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        if (debug()) debug("created");

        Scope scope = makeNewScope();
        if (onCreate != null) executeBoxed("Service.onCreate", onCreate, scope);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debug()) debug("onStartCommand intent=" + intent.toUri(0)
            + ", flags=" + Integer.toHexString(flags)
            + ", startId=" + startId);

        // With no onStartCommand action, the service always answers START_NOT_STICKY.
        if (onStartCommand != null) {
            Scope newScope = makeNewScope();
            newScope.put("intent", intent);
            newScope.put("flags", flags);
            newScope.put("startId", startId);
            executeBoxed("Service.onStartCommand", onStartCommand, newScope);
            // Only an Integer result is used as the return code. Any other result, or no result at
            // all, falls through to START_NOT_STICKY.
            Object result = newScope.result();
            if (result instanceof Integer)
                return (Integer)result;
        }
        
        // By default the system does not restart the service automatically.
        return android.app.Service.START_NOT_STICKY;
    }

    public void onDestroy() {
        if (debug()) debug("onDestroy");
        if (onDestroy != null)
            executeBoxed("Service.onDestroy", onDestroy, makeNewScope());
    }

    
}
