/*
 * Base for commands sent to one of the app's services, chosen by a class name relative to the app
 * package. When the current service already is that class, the command runs directly through
 * executeInService. Otherwise the class must exist and extend EasyService, and it is started with
 * an Intent carrying getCmd as the "command" extra plus whatever addExtras adds. Subclasses supply
 * the command name and the in-process behaviour.
 */
package com.norteren.app.audio_service;

import android.content.Intent;

import com.norteren.ab.easy.EasyService;
import com.norteren.ab.easy.Scope;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public abstract class Action extends AppObject implements com.norteren.app.Action {

    private com.norteren.app.Action service;

    @Override
    public Object execute(Scope scope) {
        String serviceName = evalToString(service, null, scope);
        if(serviceName == null || serviceName.length() == 0)
            throw new CommonNode.AppError("service is null or empty", "service");
        String basePkg = easy.context.getPackageName();
        // For a package "a.b" and service "Player" this gives "a.b.Player".
        String serviceClass = basePkg + "." + serviceName;
        // it is possible that we want to execute the command within
        // the running service:
        if(easy.service != null
            && easy.service.getClass().getName().equals(serviceClass)) {
            executeInService(scope);
            return scope.result();
        }
        try {
            if(!EasyService.class.isAssignableFrom(Class.forName(serviceClass)))
                throw new CommonNode.AppError("Not a service: " + serviceName, "service");
        } catch(ClassNotFoundException e) {
            throw new CommonNode.AppError("No service with this name: " + serviceName, "service");
        }
        Intent intent = new Intent();
        intent.setPackage(basePkg);
        intent.setClassName(basePkg, serviceClass);
        intent.putExtra("command", getCmd());
        addExtras(intent, scope);
        easy.context.startService(intent);
        // startService only hands the Intent to the system, so this path has no result to return.
        return null;
    }

    protected void addExtras(Intent intent, Scope scope) { }

    protected abstract String getCmd();

    protected abstract void executeInService(Scope scope);

}
