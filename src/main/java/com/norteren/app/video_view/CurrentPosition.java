/*
 * Reads the current playback position of the resolved VideoView and stores it as the scope result.
 */
package com.norteren.app.video_view;

import android.widget.VideoView;

import com.norteren.ab.easy.Scope;

public class CurrentPosition extends Common
{
	@Override
	public Object execute(Scope scope)
	{
		VideoView videoView = getVideoView(scope);
		int position = videoView.getCurrentPosition();
		if (debug()) debug("position="+position);
		scope.putResult(position);
		return scope.result();
	}
}
