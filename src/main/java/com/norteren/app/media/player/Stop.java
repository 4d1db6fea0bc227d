/*
 * Stops playback on the media player that the 'player' action evaluates to, then returns the
 * scope's result.
 */
package com.norteren.app.media.player;

import android.media.MediaPlayer;

import com.norteren.ab.easy.Scope;

public class Stop extends PlayerAction {
	public Object execute(Scope scope) {
		MediaPlayer p = getPlayer(scope);
		p.stop();
		if (debug()) debug("Stopped " + p);
		return scope.result();
	}
}
