/*
 * Builds an Android MediaPlayer and configures it from optional Action fields, each evaluated
 * against a Scope when execute runs. execute creates the player and may tie it to the activity's
 * pause, resume and destroy events. It applies looping, then installs six listeners that forward
 * player events to their matching Actions in fresh scopes, attaches a display, sets the data
 * source and may begin asynchronous preparation. Once prepared, the player may start itself, and a
 * video size change resizes the display view to fit its parent. The player becomes the scope's
 * result and is returned.
 */
package com.norteren.app.media;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.norteren.ab.ActivityEventListener;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class Player extends AppObject implements Action {
	
	/**
	 * Must evaluate to a String naming an id resource, a positive Integer view id, a SurfaceView,
	 * a SurfaceHolder or a Surface; any other value throws AppError.
	 */
	private Action display;
	/**
	 * Must evaluate to a String or a File; null or any other type throws AppError, and when this
	 * field is null no data source is set and prepare is ignored.
	 */
	private Action source;
	private Action prepare;
	private Action start;
	private Action looping;
	private Action onBufferingUpdate;
	private Action onComplete;
	private Action onError;
	private Action onPrepared;
	private Action onSeekComplete;	
	private Action onVideoSizeChanged;	
	private Action syncWithActivity;

    @Override  
    public Object execute(Scope scope) {
		if (debug()) debug("execution started");
		final MediaPlayer mediaPlayer = new MediaPlayer();
		// Sync is only considered when an activity exists; a missing activity silently skips it
		// instead of failing.
		if (easy.activity!=null && syncWithActivity!=null) {
			// A null from evalToBoolean means the value was not a boolean, which is reported as an
			// error rather than treated as false.
			Boolean sync = evalToBoolean(syncWithActivity, null, scope);
			if (sync==null) throw new AppError("The field 'syncWithActivity' evaluated to a non-boolean value");
			if (sync) {
				if (debug()) debug("Sync with activity");
				listenToActivityEvents(mediaPlayer);
			}
		}
		if (looping!=null) {
			Boolean looping = evalToBoolean(this.looping, null, scope);
			if (looping==null) throw new AppError("The field 'looping' evaluated to a non-boolean value");
			mediaPlayer.setLooping(looping);
			if (debug()) debug("Set looping="+looping.booleanValue());
		}
		// All listeners are registered before prepareAsync is called further down, so the prepared
		// event cannot fire before its listener is installed.
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {			
			@Override
			public void onBufferingUpdate(MediaPlayer pl, int percent) {
				if (debug()) debug("onBufferingUpdate, percent = " + percent);
				if (onBufferingUpdate!=null) {
					// Each event gets its own new scope holding the player and the event
					// arguments, so handlers do not see or change the scope passed to execute.
					Scope scope = makeNewScope();
					scope.put("player", pl);
					scope.put("percent", percent);
					executeBoxed("onBufferingUpdate", Player.this.onBufferingUpdate, scope);
				}				
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer pl) {
				if (debug()) debug("onComplete");
				if (onComplete!=null) {
					Scope scope = makeNewScope();
					scope.put("player", pl);
					executeBoxed("onComplete", Player.this.onComplete, scope);
				}				
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {			
			@Override
			public boolean onError(MediaPlayer pl, int what, int extra) {
				if (debug()) debug("onError what="+what+", extra="+extra);
				if (onError!=null) {
					Scope scope = Player.this.makeNewScope();
					scope.put("player", pl);
					scope.put("what", what);
					scope.put("extra", extra);
					executeBoxed("onError", Player.this.onError, scope);	
					// The error handler signals that it handled the error by leaving Boolean.TRUE
					// as the scope result; anything else returns false, and MediaPlayer then goes
					// on to call the completion listener.
					Object result = scope.result();
					return Boolean.TRUE.equals(result);
				}				
				return false;
			}
		});
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {			
			@Override
			public void onPrepared(MediaPlayer pl) {
				if (debug()) debug("onPrepared");
				if (onPrepared!=null) {
					Scope scope2 = Player.this.makeNewScope();
					scope2.put("player", pl);
					executeBoxed("onPrepared", Player.this.onPrepared, scope2);	
				}
		        if (start!=null) {
					// Evaluated against the scope of execute captured by this listener, not
					// scope2, and after the onPrepared handler has run; a non-boolean value throws
					// from inside the callback, not from execute.
					Boolean start = evalToBoolean(Player.this.start, null, scope);
					if (start==null) throw new AppError("The field 'start' evaluated to a non-boolean value");
					if (start) {
						if (debug()) debug("Starting");
						mediaPlayer.start();	
					}
		        }
			}
		});
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {			
			@Override
			public void onSeekComplete(MediaPlayer pl) {
				if (debug()) debug("onSeekComplete");
				if (onSeekComplete!=null) {
					Scope scope2 = Player.this.makeNewScope();
					scope2.put("player", pl);
					executeBoxed("onSeekComplete", Player.this.onSeekComplete, scope2);	
				}
			}
		});	
		// Holds a View only when display resolved through a view id or a View; for a SurfaceHolder
		// or Surface it stays null and no automatic resizing happens.
		final Object displayTarget;
		if (display!=null)
			displayTarget = setDisplay(mediaPlayer, scope);
		else displayTarget = null;
		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {			
			@Override
			public void onVideoSizeChanged(MediaPlayer pl, int width, int height) {
				if (debug()) debug("onVideoSizeChanged width="+width+", height="+height);
				if (displayTarget instanceof View) {
					View tgt = (View) displayTarget;
					View parent = (View)tgt.getParent();	
					int parentWidth = parent.getWidth();
					int parentHeight = parent.getHeight();
					if (debug()) debug("parent size: w="+parentWidth+", h="+parentHeight);
					// Fits the video inside the parent while keeping its aspect ratio: for a
					// 1080x1920 parent and a 1280x720 video, widthRatio is 0.84375 and heightRatio
					// is 2.67, so the height becomes (int)(720*0.84375) = 607 and the view is set
					// to 1080x607.
					double widthRatio = parentWidth / (double)width;
					double heightRatio = parentHeight / (double)height;

					if (widthRatio <= heightRatio){
						parentHeight = (int)(height*widthRatio);
					}else{
						parentWidth = (int)(width*heightRatio);
					}
					
					
					ViewGroup.LayoutParams params = tgt.getLayoutParams();
					params.width  = parentWidth;
					params.height = parentHeight;
					tgt.setLayoutParams(params);
					if (debug()) debug("View resized to width="+parentWidth+", height="+parentHeight);
				}
				if (onVideoSizeChanged!=null) {
					Scope scope2 = Player.this.makeNewScope();
					scope2.put("player", pl);
					scope2.put("width", width);
					scope2.put("height", height);
					executeBoxed("onVideoSizeChanged", Player.this.onVideoSizeChanged, scope2);					
				}
			}
		});
		// prepare is evaluated only when a source exists, because preparing a player with no data
		// source would be invalid.
		if (source!=null) {			
			Object source = executeBoxed("source", this.source, scope);
			if (debug()) debug("source evaluated to: "+typeOf(source));
			if (source==null) throw new AppError("source evaluated to null");
			setSource(source, mediaPlayer, scope);	

			if (debug()) debug("Source set: "+source);
			if (prepare!=null) {
				Boolean prepare = evalToBoolean(this.prepare, null, scope);
				if (prepare==null) throw new AppError("The field 'prepare' evaluated to a non-boolean value");
				if (prepare) {
					if (debug()) debug("Preparing");
					// prepareAsync returns at once; playback, if requested, is started later by
					// the onPrepared listener.
					mediaPlayer.prepareAsync(); 
				}
			}			
		}		

		scope.putResult(mediaPlayer);

		if (debug()) debug("execution ended");
		return scope.result();
    }

	private void listenToActivityEvents(final MediaPlayer mediaPlayer) {
		// The flag records whether this listener itself paused the player, so resume restarts only
		// playback that was running at pause time, not a player that had stopped or completed.
		if (easy.activity!=null) easy.activity.addActivityEventListener(new ActivityEventListener() {
			boolean paused;
			@Override
			public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {				
			}
			@Override
			public void onNewIntent(Activity activity, Intent intent) {				
			}

			@Override
			public void onActivityResume(Activity activity) {
				if (paused) {
					mediaPlayer.start();
					paused = false;
				}
			}
			@Override
			public void onActivityPause(Activity activity) {
				if (mediaPlayer.isPlaying()){
					mediaPlayer.pause();
					paused = true;
				}				
			}
			@Override
			public void onActivityDestroy(Activity activity) {
				// Releasing on destroy frees the native player; it must not be used afterwards.
				mediaPlayer.release();
			}
			@Override
			public void onConfigurationChanged(Activity activity,
					Configuration newConfig) {
			}
		});
	}
	
	/**
	 * Picks the data source form from the string's prefix: http: or https: goes as a URL string,
	 * content: as a Uri resolved with the app context, a leading slash as an absolute file path,
	 * and anything else, such as "music/intro.mp3", as an asset name.
	 */
	private void setSource(Object source, MediaPlayer mediaPlayer, Scope scope) {
		if (source instanceof String) {
			String srcStr = (String) source;
			if (srcStr.startsWith("http:")||srcStr.startsWith("https:")) {
				try {
					mediaPlayer.setDataSource(srcStr);
				} catch (IOException e) {
					throw new AppError(e);	
				}
			} else if (srcStr.startsWith("content:")) {
				try {
					mediaPlayer.setDataSource(easy.appContext, Uri.parse(srcStr));
				} catch (IOException e) {
					throw new AppError(e);	
				}				
			} else if (srcStr.startsWith("/")) {
				try {
					mediaPlayer.setDataSource(srcStr);
				} catch (IOException e) {
					throw new AppError(e);	
				}			
			} else 
			try {
				if (debug()) debug("Obtaining asset file descriptor");
				// An asset is tried first as an AssetFileDescriptor and, if that yields null, as a
				// plain FileDescriptor; when both are null an AppError names the asset.
				AssetFileDescriptor fd = easy.assets.getAssetFileDescriptor(easy.appContext, srcStr);
				if (fd!=null) {
					if (debug()) debug("Asset file descriptor obtained: "+fd);
					mediaPlayer.setDataSource(fd);
				} else {
					if (debug()) debug("Asset file descriptor cannot be obtained, try to obtain a file descriptor for the asset.");
					FileDescriptor fileDescriptor = easy.assets.getFileDescriptor(easy.appContext, srcStr);
					if (fileDescriptor == null)
						throw new AppError("Cannot obtain either AssetFileDescriptor or FileDescriptor for asset: "+srcStr);
					mediaPlayer.setDataSource(fileDescriptor);
				}
			} catch (IOException e) {
				throw new AppError(e);	
			}
		} else if (source instanceof File) {
			try {
				// A File is passed as its path string, the same as the slash branch above.
				mediaPlayer.setDataSource(source.toString());
			} catch (IOException e) {
				throw new AppError(e);	
			}
		}
		else throw new AppError("Wrong type of 'source': "+typeOf(source));
	}
	
	/**
	 * Returns the View to be resized by the video size listener, or null when the display is a
	 * SurfaceHolder or Surface.
	 */
	private Object setDisplay(final MediaPlayer mediaPlayer, final Scope scope) {
		Object target = null;
		Object display = executeBoxed("display", this.display, scope);
		if (display instanceof String) { 
			// if string, assume that it's a reference to an id resource
			int id = easy.getIntRef(display.toString(), "id");
			if (id==0) throw new AppError("Invalid View reference: "+display);
			target = setDisplayWithViewId(mediaPlayer, id);
		} else if (display instanceof Integer) {
			int id = ((Integer)display).intValue();
			if (id<=0) throw new AppError("Invalid view id: "+display);
			target = setDisplayWithViewId(mediaPlayer, id);
		} else if (display instanceof View) {
			View view = (View)display;
			target = setDisplayWithView(mediaPlayer, view);
		} else if (display instanceof SurfaceHolder) {
			setDisplayWithSurfaceHolder(mediaPlayer,
					(SurfaceHolder)display);
		} else if (display instanceof Surface) {
			mediaPlayer.setSurface((Surface) display);
		} else throw new AppError("The 'display' field evaluated to a wrong type: "+typeOf(display));

		return target;
	}

	private Object setDisplayWithViewId(final MediaPlayer mediaPlayer, int id) {
		// Looks the view up in the current activity, so an id-based display requires easy.activity
		// to be set.
		View view = easy.activity.findViewById(id);
		if (view==null) throw new AppError("View not found: "+id);
		return setDisplayWithView(mediaPlayer, view);
	}

	/**
	 * Only a SurfaceView is accepted; its holder is attached and the view itself is returned for
	 * resizing.
	 */
	private Object setDisplayWithView(final MediaPlayer mediaPlayer, View view) {
		if (view instanceof SurfaceView) {
			// Here we do the actual job.
			SurfaceView surfaceView = (SurfaceView)view;
			setDisplayWithSurfaceHolder(mediaPlayer,
					surfaceView.getHolder());
		} else throw new AppError("Wrong type of view: "+typeOf(view));
		return view;
	}

	private void setDisplayWithSurfaceHolder(final MediaPlayer mediaPlayer,
			final SurfaceHolder surfaceHolder) {
		if (debug()) debug("adding callback to surface holder");
		// The player is attached whenever the surface is created; when it is destroyed this
		// callback removes itself, so a surface created again later is not reattached by this
		// code.
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {		    
			@Override
		    public void surfaceCreated(SurfaceHolder holder) {
				if (debug()) debug("surface created");

		    	mediaPlayer.setDisplay(holder);
		    }
			
		    @Override
		    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (debug()) debug("surface changed");
		    }
		    
		    @Override
		    public void surfaceDestroyed(SurfaceHolder holder) {
				if (debug()) debug("surface destroyed");
		    	holder.removeCallback(this);
		    }
		});	
		// A surface that already exists calls no surfaceCreated, so it is attached here.
		if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
			mediaPlayer.setDisplay(surfaceHolder);
	}

}
