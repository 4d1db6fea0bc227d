/*
 * Play command for an audio service: the non-empty source string is sent as the "source" extra
 * when the service is started, or handed straight to AudioService.play when already running inside
 * it.
 */
package com.norteren.app.audio_service;

import android.content.Intent;

import com.norteren.ab.easy.Scope;
import com.norteren.app.AudioService;
import com.norteren.app.CommonNode;

public class Play extends Action {

    private com.norteren.app.Action source;

    protected String getCmd() { return "play"; }

    /**
     * Both paths call this, so an empty source fails before anything is sent or played.
     */
    private String getSource(Scope scope) {
        String source = evalToString(this.source, null, scope);
        if(source == null || source.length() == 0)
            throw new CommonNode.AppError("The source is null or empty", "source");
        return source;
    }

    @Override
    protected void addExtras(Intent intent, Scope scope) {
        super.addExtras(intent, scope);
        intent.putExtra("source", getSource(scope));
    }

    @Override
    protected void executeInService(Scope scope) {
        ((AudioService) easy.easyService).play(getSource(scope));
    }

}
