/*
 * Compresses a Bitmap as PNG, or as JPEG when format is "jpeg", optionally writing it to an output
 * and optionally returning it as a Base64 string. Quality defaults to 100, and any format other
 * than "jpeg" means PNG. With both options the image is compressed twice, once per target. When
 * asBase64String is false or unset the result is null, even if an output was written.
 */
package com.norteren.app.bitmap;

import android.graphics.Bitmap;
import android.util.Base64;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Compress extends AppObject implements Action {

    private Action image, output, asBase64String, quality, format;

    @Override
    public Object execute(Scope scope) {
        Object image = executeIfAction(this.image, scope);
        if(!(image instanceof Bitmap))
            throw new CommonNode.AppError("Wrong type of the image: " + image, "image");
        Bitmap bi = (Bitmap) image;
        // PNG is lossless and Android ignores quality for it, so this only affects JPEG.
        int quality = evalToInteger(this.quality, 100, scope);
        String f = evalToString(format, "png", scope);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if("jpeg".equals(f)) format = Bitmap.CompressFormat.JPEG;
        Object output = executeIfAction(this.output, scope);
        if(output != null) {
            try {
                OutputStream os;
                // A String output is taken as a file path. An OutputStream is written to as given
                // and left open; a file opened here is closed.
                if(output instanceof String) {
                    os = new FileOutputStream(output.toString());
                } else if (output instanceof File) {
                    os = new FileOutputStream((File) output);
                } else if (output instanceof OutputStream) {
                    os = (OutputStream) output;
                } else {
                    throw new CommonNode.AppError("Wrong type of output: " + output, "output");
                }
                bi.compress(format, quality, os);
                if (os != output) os.close();
            } catch (IOException e) {
                throw new CommonNode.AppError(e, "theOutput");
            }
        }
        // The whole compressed image is held in memory, and the encoded string takes 4 characters
        // for every 3 bytes.
        if(evalToBoolean(asBase64String, false, scope)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bi.compress(format, quality, bos);
            try {
               // Closing a ByteArrayOutputStream has no effect; its bytes stay readable
               // afterwards.
               bos.close();
            } catch (IOException e) {
            }
            String s = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            if(debug()) debug("Base64 string length: " + s.length());
            scope.putResult(s);
        } else {
            scope.putResult(null);
        }
        return scope.result();
    }

}
