/*
 * Starts asynchronous preparation of the evaluated media player and returns at once, without
 * waiting for the player to be ready.
 */
package com.norteren.app.media.player;

import android.media.MediaPlayer;

import com.norteren.ab.easy.Scope;

public class PrepareAsync extends PlayerAction {
	public Object execute(Scope scope) {
		MediaPlayer p = getPlayer(scope);
		p.prepareAsync();
		if (debug()) debug("PrepareAsync " + p);
		return scope.result();
	}
}
