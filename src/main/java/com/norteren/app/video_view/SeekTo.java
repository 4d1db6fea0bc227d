/*
 * Seeks the resolved VideoView to the evaluated position and stores that position as the scope
 * result.
 */
package com.norteren.app.video_view;

import android.widget.VideoView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

public class SeekTo extends Common
{
	private Action position;

	@Override
	public Object execute(Scope scope)
	{
		VideoView videoView = getVideoView(scope);
		Integer position = evalToInteger(this.position, null, scope);
		// A missing or non-integer position throws before any seek happens.
		if (position==null)
			throw new AppError("The field 'position' must be an integer");
		videoView.seekTo(position);
		scope.putResult(position);
		if (debug()) debug("set position "+position+", getCurrentPosition() returns "+videoView.getCurrentPosition());
		return scope.result();
	}
}
