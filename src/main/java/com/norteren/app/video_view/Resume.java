/*
 * Resumes the resolved VideoView and returns the scope result unchanged.
 */
package com.norteren.app.video_view;

import android.widget.VideoView;

import com.norteren.ab.easy.Scope;

public class Resume extends Common
{
	@Override
	public Object execute(Scope scope)
	{
		VideoView videoView = getVideoView(scope);
		videoView.resume();
		return scope.result();
	}
}
