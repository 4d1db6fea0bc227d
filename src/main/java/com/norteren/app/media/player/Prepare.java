/*
 * Prepares the evaluated media player synchronously, so the action returns only once preparation
 * has finished or failed.
 */
package com.norteren.app.media.player;

import android.media.MediaPlayer;

import com.norteren.ab.easy.Scope;
import com.norteren.app.CommonNode;

import java.io.IOException;

public class Prepare extends PlayerAction {
	public Object execute(Scope scope) {
		MediaPlayer p = getPlayer(scope);
		// An IOException is logged when debugging is on and rethrown as an AppError, so the scope
		// result is returned only on success.
		try {
			p.prepare();
			if (debug()) debug("Prepared " + p);
		} catch (IOException e) {
			if (debug()) debug("Prepare failed for " + p + ": " + e);
			throw new CommonNode.AppError(e);
		}
		return scope.result();
	}
}
