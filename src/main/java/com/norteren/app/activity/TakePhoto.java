/*
 * Launches the camera with an image-capture intent and passes the reply to script handlers. In
 * getIntent, small set to true leaves out an output target, so the camera sends back only a
 * thumbnail bitmap in the "data" extra. Otherwise the file field is resolved to a File and passed
 * as a FileProvider content URI in EXTRA_OUTPUT. handleResult puts the bitmap and the intent into
 * a fresh scope and runs onResult.
 */
package com.norteren.app.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.BooleanValue;
import com.norteren.app.CommonNode;
import com.norteren.app.StringValue;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakePhoto extends Start {

	private LazyField<Action> file;
	private LazyField<StringValue> fileProvider;
	private LazyField<BooleanValue> small;
	
	@Override
	public void setup(Easy easy) {
		super.setup(easy);
	}

	@Override
	public Intent getIntent(Scope scope) {
		Intent intent = super.getIntent(scope);
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// The default false means full-size capture is used when small gives no value.
		if (evalToBoolean(small, false, scope)) {
			if (debug())
				debug("Taking small pic");
		} else{
			if (debug())
				debug("Taking normal pic");
			Object f = executeIfAction(file, scope);
			if (f instanceof String) {
				// A plain path string is also accepted; it is turned into a File here so that it
				// passes the type check below.
				f = new File(f.toString());
			}
			// Null and any type other than File fail here, and the error names the file field.
			if (!(f instanceof File)) {
				throw new CommonNode.AppError("Wrong type: " + typeOf(f), "file");
			}
			// The authority is the package name plus the fileProvider suffix; for example, "a.b"
			// and "files" give "a.b.files". getUriForFile throws if that authority or the file's
			// location is not configured for a provider.
			String fp = easy.context.getPackageName() + "." + fileProvider.get().getString();
			Uri photoURI = FileProvider.getUriForFile(easy.context,
					fp, (File)f);
			if (debug())
				debug("uri=" + photoURI);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		}
		return intent;
	}

	@Override
	public void handleResult(Intent intent) {
		if (debug())
			debug("handle result, intent=" + (intent == null? "null" : intent.toURI()));
		Scope scope = makeNewScope();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Bitmap bmp = (Bitmap)extras.get("data");
				if (bmp != null) {
					if (debug())
						debug("bitmap: width=" + bmp.getWidth() + ", height=" + bmp.getHeight());
					scope.put("bitmap", bmp);
				}
			}
		}
		// The intent is stored even when it is null, so handlers always find the key.
		scope.put("intent", intent);
		runOnResult("TakePhoto.onResult", scope);
	}
	
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        easy.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
	    );
	    return image;
	}

	@Override
	public boolean isForResult() {
		return true;
	}



}
