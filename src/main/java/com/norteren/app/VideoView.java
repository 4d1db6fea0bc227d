/*
 * Hooks script behaviour into a platform video widget once playback is prepared. After the
 * inherited setup, the prepared-listener adds a media controller when 'controls' evaluates to
 * true. It then runs the 'onPrepared' action in a fresh scope that holds the view and the media
 * player.
 */
package com.norteren.app;

import android.media.MediaPlayer;
import android.widget.MediaController;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class VideoView extends SurfaceView {
	private LazyField<Action> controls;
	private LazyField<Action> onPrepared;

	@Override
	protected void setupView(android.view.View viewX, Scope scope) {
		super.setupView(viewX, scope) ;
		final android.widget.VideoView view =
				(android.widget.VideoView) viewX;

		view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (debug()) {
					debug("prepared");
				}

				if (controls != null) {
					// A null result means the value was not a boolean, so setup fails with an
					// error instead of silently skipping the controller.
					Boolean b = evalToBoolean(controls, null, scope);
					if (b == null)
						throw new AppError(
								"The field 'controls' evaluated to a " +
								"non-boolean value");
					if (b) {
						MediaController mc =
								new MediaController(
										viewX.getContext());
						int id = easy.resources.getIdentifier(
								"mediaController", "id",
								easy.appContext.getPackageName());
						mc.setId(id);
						view.setMediaController(mc);
					}
				}

				if (onPrepared != null) {
					Scope s = makeNewScope();
					s.put("view", view);
					s.put("_ThisView_", view);
					s.put("mp", mp);
					executeBoxed("onPrepared", onPrepared.get(), s);
				}
			}
		});
	}
}
