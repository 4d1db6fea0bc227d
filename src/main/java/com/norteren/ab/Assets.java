/*
 * An AssetAccess implementation backed directly by the context's AssetManager; every method
 * forwards the path unchanged.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class Assets implements AssetAccess {

	@Override
	public FileDescriptor getFileDescriptor(Context ctx, String path) throws IOException {
		// not supported, return null
		return null;
	}

	@Override
	public AssetFileDescriptor getAssetFileDescriptor(Context ctx, String path)
			throws IOException {
		return ctx.getAssets().openFd(path);
	}

	@Override
	public InputStream open(Context ctx, String path) throws IOException {
		return ctx.getAssets().open(path);
	}
	
	@Override
	public String[] list(Context ctx, String path) throws IOException {
		return ctx.getAssets().list(path);
	}

	@Override
	public long getLength(Context ctx, String path) throws IOException {
		// The length comes from a descriptor that is closed right away; openFd throws for assets
		// stored compressed, and that exception reaches the caller.
		AssetFileDescriptor fdesc = ctx.getAssets().openFd(path);
		long length = fdesc.getLength();
		fdesc.close();
		return length;
	}

}
