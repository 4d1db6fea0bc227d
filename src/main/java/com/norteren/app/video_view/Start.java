/*
 * Starts playback of the resolved VideoView. When a source field is configured, it first sets the
 * video source.
 */
package com.norteren.app.video_view;

import android.net.Uri;
import android.widget.VideoView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

import java.io.File;

public class Start extends Common
{
	private Action source;
	
	@Override
	public Object execute(Scope scope)
	{
		VideoView videoView = getVideoView(scope);
		if (source!=null)
			setSource(videoView, scope);
		videoView.start();
		return scope.result();
	}

	/**
	 * Accepts a Uri, a String or a File; any other value, including null, throws an error that
	 * reports its type.
	 */
	private void setSource(VideoView videoView, Scope scope)
	{		
		Object source = executeBoxed("source", this.source, scope);
		if (source instanceof Uri)
		{
			videoView.setVideoURI((Uri)source);
		}
		else if (source instanceof String)
		{
			String sourceString = (String)source;
			// A string that starts with '/' is used as a file path; any other string is parsed as
			// a URI.
			if (sourceString.startsWith("/"))
				videoView.setVideoPath(sourceString);
			else
				videoView.setVideoURI(Uri.parse(sourceString));
		}
		else if (source instanceof File)
		{
			videoView.setVideoPath(source.toString());
		}
		else
			throw new AppError("The field 'source' evaluated to a wrong type: "+typeOf(source));
	}
}
