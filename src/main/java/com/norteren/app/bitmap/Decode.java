/*
 * Turns a source into a Bitmap. A String is Base64-decoded, and a content Uri or InputStream is
 * read fully. The bytes are then decoded, optionally downsampled to fit maxWidth and maxHeight,
 * and rotated by the EXIF orientation. Only Uri sources get a rotation; bytes and streams are
 * decoded as they are. MakeThumbnail also uses the static helpers for EXIF orientation and
 * rotation.
 */
package com.norteren.app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import com.norteren.ab.IOUtils;
import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Decode extends AppObject implements Action {

    private Action source, maxWidth, maxHeight;

    @Override
    public Object execute(Scope scope) {
        Object source = executeIfAction(this.source, scope);
        if(source instanceof String)
            source = Base64.decode(source.toString(), Base64.DEFAULT);
        int rotationAngle = 0;
        // A stream opened here from a Uri is closed once read; one given as the source is not.
        boolean opened = source instanceof Uri;
        if(source instanceof Uri) {
            try {
                Uri uri = (Uri) source;
                source = easy.context.getContentResolver().openInputStream(uri);
                // A second stream is opened for the EXIF read because the first is consumed by
                // decoding; the helper closes it.
                rotationAngle = getRotationAngle(easy,
                    easy.context.getContentResolver().openInputStream(uri));
            } catch (FileNotFoundException e) {
                throw new CommonNode.AppError("Cannot open content URI: " + source.toString(), "source");
            }
        }
        if(source instanceof InputStream) try {
            source = IOUtils.readStream((InputStream) source, opened);
        } catch (IOException e) {
            throw new CommonNode.AppError(e);
        }
        if(!(source instanceof byte[]))
            throw new CommonNode.AppError("Unexpected type: " + typeOf(source));
        byte[] data = (byte[]) source;
        Bitmap bitmap;
        // With both limits unset the image is decoded at full size; a limit that evaluates to 0
        // leaves that side unbounded.
        if(maxWidth == null && maxHeight == null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            int w = evalToInteger(maxWidth, 0, scope);
            int h = evalToInteger(maxHeight, 0, scope);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int H = options.outHeight;
            int W = options.outWidth;
            if(debug()) debug("Original image width=" + W + ", height=" + H);
            int inSampleSize = 1;
            // Doubles the sample size until each bounded side fits. A 4000x3000 image with
            // maxWidth 1000 and no height limit tries 1, 2 and 4 and stops at 4, decoding about
            // 1000x750. Powers of two match what BitmapFactory honours.
            while ((w > 0 && W / inSampleSize > w) || (h > 0 && H / inSampleSize > h))
                inSampleSize *= 2;
            options.inSampleSize = inSampleSize;
            if(debug()) debug("inSampleSize=" + inSampleSize);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
        if(bitmap == null)
            throw new CommonNode.AppError("Could not convert to bitmap: " + typeOf(source));
        if(rotationAngle != 0)
            bitmap = rotate(bitmap, rotationAngle);
        if(debug()) debug("Returning bitmap width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
        scope.putResult(bitmap);
        return scope.result();
    }

    /**
     * Reads the orientation from a file path; an unreadable file counts as no rotation.
     */
    public static int getRotationAngle(File file) {
        try {
            return getRotationAngle(new ExifInterface(file.toString()));
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * ExifInterface can read a stream only from API level 24, so older systems report 0. Any
     * failure also gives 0, and the stream is closed in every case.
     */
    public static int getRotationAngle(Easy easy, InputStream inputStream) {
        try {
            if(easy.androidSdk >= 24) {
                return getRotationAngle(new ExifInterface(inputStream));
            }
        } catch (Throwable e) {
        } finally {
            try { inputStream.close(); } catch (IOException e) {}
        }
        return 0;
    }

    /**
     * Maps the EXIF orientation tag to degrees; mirrored orientations and a missing tag give 0.
     */
    public static int getRotationAngle(ExifInterface ei) {
        try {
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Returns the same bitmap for angle 0. Otherwise it returns a new filtered copy, with width
     * and height swapped for 90 and 270. The input bitmap is not recycled.
     */
    public static Bitmap rotate(Bitmap bitmap, int rotationAngle) {
        if(rotationAngle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        }
        return bitmap;
    }

}
