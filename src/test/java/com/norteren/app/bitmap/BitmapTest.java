/*
 * A Robolectric test of the Bitmap jobs on one 8x4 PNG made with ImageIO. The image is decoded
 * from Base64, a content Uri, a stream and a byte array, some with size limits, then compressed to
 * a file, to a stream with a Base64 result, and made into thumbnails. Each SIZE step logs the
 * previous result's size, and the logs, the closed-stream count, the JPEG file and the Base64
 * output are checked afterwards.
 */
package com.norteren.app.bitmap;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.node;
import static com.norteren.app.Defs.str;
import static com.norteren.app.SystemDefs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.dalrivex.easyrecharge.Apps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: bitmaps decoded from Base64, a Uri, a stream and bytes (with a size limit), compressed as
 * PNG and JPEG to a file, a stream and Base64, and made into a thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapTest {
	@After
	public void tearDown() throws Exception {
		// Runs after every test, so no app definition carries over to the next test.
		Apps.use(null);
	}

	/**
	 * SIZE logs the previous step's result as width x height, e.g. "8x4".
	 */
	private static final String SIZE = log("_result_.getWidth() + 'x' + _result_.getHeight()");

	@Test
	public void decodeCompressAndThumbnail() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 8x4 RGB image gives a known size for every decode and compress step.
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] bytes = png.toByteArray();
		String base64 = Base64.getEncoder().encodeToString(bytes);
		final int[] open = {0}; // streams of the content Uri opened and not closed
		// Each open of the content Uri counts up and each close counts down, so a count of 0 at
		// the end means every stream was closed.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
				Uri.parse("content://images/a.png"), () -> {
					open[0]++;
					return new ByteArrayInputStream(bytes) {
						@Override
						public void close() { open[0]--; }
					};
				});
		// The same decode node is reused as the image input for Compress and MakeThumbnail.
		String decoded = node("Bitmap.Decode", "\"source\": " + str(base64));
		// Expected sizes: Base64 gives 8x4, maxWidth 2 keeps the 2:1 ratio as 2x1, maxHeight 2
		// gives 4x2, and the raw bytes give 8x4 again.
		Apps.start(app("",
				node("Bitmap.Decode", "\"source\": " + str(base64)), SIZE,
				node("Bitmap.Decode", "\"source\": " + js("Packages.android.net.Uri.parse('content://images/a.png')")
						+ ", \"maxWidth\": " + js("2")), SIZE,
				js("bytes = Packages.android.util.Base64.decode('" + base64 + "', 0)"),
				node("Bitmap.Decode", "\"source\": " + js("new java.io.ByteArrayInputStream(bytes)")
						+ ", \"maxHeight\": " + js("2")), SIZE,
				node("Bitmap.Decode", "\"source\": " + js("bytes")), SIZE,
				node("Bitmap.Compress", "\"image\": " + decoded + ", \"format\": " + str("jpeg")
						+ ", \"output\": " + node("Files.File", "\"parent\": " + js("easy.context.getFilesDir()")
								+ ", \"name\": " + str("a.jpg"))),
				log("'to file ' + _result_"),
				js("out = new java.io.ByteArrayOutputStream()"),
				node("Bitmap.Compress", "\"image\": " + decoded + ", \"output\": " + js("out")
						+ ", \"asBase64String\": " + b(true)),
				js("Packages.android.util.Log.i('B64', _result_); Packages.android.util.Log.i('OUT', "
						+ "Packages.android.util.Base64.encodeToString(out.toByteArray(), 0))"),
				node("Bitmap.MakeThumbnail", "\"image\": " + decoded + ", \"width\": " + js("3")
						+ ", \"height\": " + js("2")), SIZE,
				node("Bitmap.MakeThumbnail", "\"image\": " + str("content://images/a.png")), SIZE));
		// Compressing to a File yields a null result ("to file null"), the sized thumbnail is 3x2,
		// and a thumbnail from a Uri string with no size is 48x48.
		assertEquals(java.util.List.of("8x4", "2x1", "4x2", "8x4", "to file null", "3x2", "48x48"), logs());
		assertEquals(0, open[0]);
		BufferedImage jpeg = ImageIO.read(new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.jpg"));
		assertEquals(8, jpeg.getWidth());
		// The Base64 result must equal the stream's bytes encoded with the same flags, so one
		// Compress both writes the stream and returns its text.
		String b64 = org.robolectric.shadows.ShadowLog.getLogsForTag("B64").get(0).msg;
		assertEquals(b64, org.robolectric.shadows.ShadowLog.getLogsForTag("OUT").get(0).msg);
		// Flag 0 is Android's DEFAULT Base64, which breaks lines, so the MIME decoder is used
		// because it skips line breaks.
		BufferedImage fromBase64 = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
		assertEquals(4, fromBase64.getHeight());
	}
}
