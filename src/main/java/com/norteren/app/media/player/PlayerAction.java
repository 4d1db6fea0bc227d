/*
 * Base for the media actions that each run one call on a player. Each subclass calls getPlayer
 * first, so every such action evaluates the 'player' action anew in the caller's scope.
 */
package com.norteren.app.media.player;

import android.media.MediaPlayer;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public abstract class PlayerAction extends AppObject implements Action {
	// action
	// evaluates to Android MediaPlayer instance
	private Action player;
	
	/**
	 * Evaluates the 'player' action under the label "player". Any result that is not a MediaPlayer
	 * raises an AppError naming its type, and null fails the instanceof test too.
	 */
	protected MediaPlayer getPlayer(Scope scope) {
		Object playerSubject = executeBoxed("player", player, scope);
		if (!(playerSubject instanceof MediaPlayer)) {
			throw new CommonNode.AppError("The field 'player' evaluated to a wrong type: " + typeOf(playerSubject));
		}
		return (MediaPlayer) playerSubject;
	}
}
