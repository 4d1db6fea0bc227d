/*
 * Reads an asset file as a UTF-8 string through easy.assets, with any IOException passed to the
 * caller. The static form needs only the easy handle and a path.
 */
package com.norteren.app;

import com.norteren.ab.IOUtils;
import com.norteren.ab.easy.Easy;

import java.io.IOException;
import java.io.InputStream;

public class AssetFile extends AppObject {
	public String path_;

	public String getName() {
		return path_;
	}

	public String read() throws IOException {
		return read(easy, path_);
	}

	public static String read(Easy easy, String path) throws IOException {
		InputStream data = easy.assets.open(easy.context, path);
		return IOUtils.readInputStreamToString(data, "UTF-8");
	}
}
