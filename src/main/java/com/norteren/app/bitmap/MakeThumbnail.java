/*
 * Produces a small Bitmap of the given width and height, 48x48 by default, from a path string, Uri
 * string, Uri, File, InputStream or Bitmap. Sources opened here also have their EXIF orientation
 * read so the thumbnail can be rotated to match. A Bitmap or stream passed in is not rotated.
 * Rotation reuses Decode's helpers.
 */
package com.norteren.app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MakeThumbnail extends AppObject implements Action {

    private Action image, width, height;

    @Override
    public Object execute(Scope scope) {
        int h = evalToInteger(height, 48, scope);
        int w = evalToInteger(width, 48, scope);
        Object image = executeIfAction(this.image, scope);
        if(image instanceof String) {
            image = image.toString();
            if(image.toString().startsWith("/")) {
                image = new File(image.toString());
            } else {
                image = Uri.parse(image.toString());
            }
        }
        InputStream inputStream = null;
        int rotationAngle = 0;
        if(image instanceof Uri) {
            try {
                inputStream = easy.context.getContentResolver().openInputStream((Uri) image);
                // A separate stream feeds the EXIF read, which closes it and leaves the first
                // stream for decoding.
                rotationAngle = Decode.getRotationAngle(easy,
                    easy.context.getContentResolver().openInputStream((Uri) image));
            } catch (FileNotFoundException e) {
                throw new CommonNode.AppError("Cannot open content URI: " + image.toString(), "image");
            }
        } else if(image instanceof File) try {
            inputStream = new FileInputStream((File) image);
            rotationAngle = Decode.getRotationAngle((File) image);
        } catch (FileNotFoundException e) {
            throw new CommonNode.AppError("Cannot open file: " + image.toString(), "image");
        } else if (image instanceof Bitmap) {
            // A Bitmap carries no orientation data, so it is cropped without rotation.
            scope.putResult(toThumbnail((Bitmap)image, h, w, 0));
            return scope.result();
        }
        if (image instanceof InputStream) {
            inputStream = (InputStream) image;
        }
        if(inputStream == null)
            throw new CommonNode.AppError("Wrong type for image: " + image, "image");
        scope.putResult(toThumbnail(inputStream, h, w, rotationAngle));
        // A stream opened here is closed; one given as the image is left open.
        if (inputStream != image) try { inputStream.close(); } catch (IOException e) {}
        return scope.result();
    }

    private Bitmap toThumbnail(InputStream inputStream, int height, int width, int rotationAngle) {
        try {
            return toThumbnail(BitmapFactory.decodeStream(inputStream), height, width, rotationAngle);
        } catch (Throwable e) {
            throw new CommonNode.AppError(e);
        }
    }

    /**
     * extractThumbnail scales and centre-crops to exactly width x height, and rotation happens
     * afterwards, so 90 or 270 degrees swaps the sides: 100x50 becomes 50x100. Failures here are
     * logged and give a null result instead of an error.
     */
    private Bitmap toThumbnail(Bitmap bitmap, int height, int width, int rotationAngle) {
        try {
            return Decode.rotate(ThumbnailUtils.extractThumbnail(bitmap, width, height), rotationAngle);
        } catch (Throwable e) {
           Log.e("MakeThumbnail", "error", e);
           return null;
        }
    }

}
