/*
 * Exposes to page JavaScript a call that reads an image file and draws it with rounded corners
 * into a new ARGB bitmap of the image's own size. The result is written as PNG to a second path.
 * The call takes one JSON string and always answers with a JSON string, either {"ok":true} or
 * {"error":...}.
 */
package com.norteren.support4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.FileOutputStream;

import org.json.JSONObject;

public class JSBitmaps4 {

    private WebView webView;

    public JSBitmaps4(WebView v) {
        webView = v;
    }

    /**
     * Expects data such as {"src":"/path/in.jpg","dst":"/path/out.png"}. A missing key, an
     * unreadable source or a failed write is caught and reported in the error field, so nothing is
     * thrown back to JavaScript.
     */
    @JavascriptInterface
    public String makeRoundedBitmap(String data) {
        JSONObject json = new JSONObject();
        try {
            JSONObject input = new JSONObject(data);
            String src = input.getString("src");
            String dst = input.getString("dst");
            RoundedBitmapDrawable currentDrawable = RoundedBitmapDrawableFactory.create(webView.getContext().getResources(), src);
            // The radius is in pixels, so a 100x100 image becomes a circle, while a larger image
            // keeps straight edges between 50-pixel corners.
            currentDrawable.setCornerRadius(50);
            currentDrawable.setAntiAlias(true);

            Bitmap image = Bitmap.createBitmap(currentDrawable.getIntrinsicWidth(), currentDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);

            // Drawables start with empty bounds, so without this call nothing would be drawn onto
            // the canvas.
            currentDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            currentDrawable.draw(canvas);
            FileOutputStream fos = new FileOutputStream(dst);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        catch(Throwable e) {
            try {
                json.put("error", e.toString());
            } catch(Throwable e2) {

            }
            return json.toString();
        }

        try {
            json.put("ok", true);
        } catch(Throwable e2) {

        }
        return json.toString();

    }

}
