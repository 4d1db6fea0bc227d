/*
 * Releases the evaluated media player, after which that same player instance can no longer be
 * played or prepared.
 */
package com.norteren.app.media.player;

import android.media.MediaPlayer;

import com.norteren.ab.easy.Scope;

public class Release extends PlayerAction {
	public Object execute(Scope scope) {
		MediaPlayer p = getPlayer(scope);
		p.release();
		if (debug()) debug("Released " + p);
		return scope.result();
	}
}
