/*
 * Pauses the media player that the inherited 'player' action evaluates to, then returns the
 * scope's result.
 */
package com.norteren.app.media.player;

import android.media.MediaPlayer;

import com.norteren.ab.easy.Scope;

public class Pause extends PlayerAction {
	public Object execute(Scope scope) {
		MediaPlayer p = getPlayer(scope);
		p.pause();
		if (debug()) debug("Paused " + p);
		return scope.result();
	}
}
