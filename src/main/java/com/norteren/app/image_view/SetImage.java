/*
 * Sets an ImageView's picture from a value that can be one of many kinds. setImage dispatches on
 * the runtime type: files, resource references, resource ids, bitmaps, drawables, streams and
 * strings. Strings are further sorted by their first character. execute resolves the target view
 * with getView, checks that it is an ImageView, and passes it the evaluated image.
 */
package com.norteren.app.image_view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.bitmap.Decode;
import com.norteren.app.view.ViewAction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SetImage extends ViewAction {
    private Action image;

    /**
     * Decodes the file and reads a rotation angle from it with Decode. A non-zero angle, such as
     * 90, sends the bitmap through Decode.rotate before it is displayed.
     */
    private static void asFile(ImageView iv, String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int angle = Decode.getRotationAngle(new File(path));
        if (angle != 0) bitmap = Decode.rotate(bitmap, angle);
        iv.setImageBitmap(bitmap);
    }
    private static void asResRef(ImageView iv, String resRef, Easy easy, AppObject origin) {
        // A getIntRef result of 0 means no drawable resource matched the reference.
        int id = easy.getIntRef(resRef, "drawable");
        if (id == 0) throw origin.new AppError("Resource not found: "+resRef);
        iv.setImageResource(id);
    }
    private static void asAsset(ImageView iv, String path, Easy easy, AppObject origin) {
        try {
            iv.setImageBitmap(BitmapFactory.decodeStream(easy.assets.open(easy.context, path)));
        } catch (IOException e) {
            // The IOException becomes an AppError, which the string branch of setImage catches so
            // that it can fall back to Base64.
            throw origin.new AppError("No asset for path="+path,"image");
        }
    }
    private static void asBase64Bitmap(ImageView iv, String dataString) {
        byte[] data = Base64.decode(dataString, Base64.DEFAULT);
        iv.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    public static void setImage(ImageView iv, Object image, Easy easy, AppObject origin) {
        // A null image clears the view instead of failing.
        if (image == null)  {
            iv.setImageDrawable(null);
        } else if (image instanceof File) {
            asFile(iv, image.toString());
        } else if (image instanceof ResourceReferenceProvider) {
            asResRef(iv, ((ResourceReferenceProvider)image).getReference(), easy, origin);
        } else if (image instanceof Number) {
            iv.setImageResource(((Number)image).intValue());
        } else if (image instanceof Bitmap) {
            iv.setImageBitmap((Bitmap)image);
        } else if (image instanceof Drawable) {
            iv.setImageDrawable((Drawable)image);
        } else if (image instanceof InputStream) {
            iv.setImageBitmap(BitmapFactory.decodeStream((InputStream)image));
        } else if (image instanceof String) {
            String s = image.toString();
            // A string starting with "/" is an absolute file path, and "@" marks a resource
            // reference. Any other string is tried as an asset path first.
            if (s.startsWith("/")) {
                asFile(iv, s);
            } else if (s.startsWith("@")) {
                asResRef(iv, s, easy, origin);
            } else {
                // Not an asset path: treat the string as Base64-encoded image data
                try {
                    // Any Throwable from the asset attempt, not only a missing asset, sends the
                    // string to Base64 decoding.
                    asAsset(iv, s, easy, origin);
                } catch (Throwable t) { asBase64Bitmap(iv, s); }
            }
        } else throw origin.new AppError("Wrong type for image: "+image+", type: " + typeOf(image));
    }

    @Override
    public Object execute(Scope scope) {
        View view = getView(scope);
        if (!(view instanceof ImageView)) throw new AppError("The view is not an ImageView: " + view, "view");
        ImageView iv = (ImageView) view;
        setImage(iv, executeIfAction(image, scope), easy, this);
        return scope.result();
    }
}
