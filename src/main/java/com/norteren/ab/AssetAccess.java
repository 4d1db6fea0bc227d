package com.norteren.ab;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read access to the app's assets; Assets is the default implementation, loaded by name.
 */
public interface AssetAccess {
	FileDescriptor getFileDescriptor(Context ctx, String path) throws IOException;

	AssetFileDescriptor getAssetFileDescriptor(Context ctx, String path) throws IOException;

	InputStream open(Context ctx, String path) throws IOException;

	String[] list(Context ctx, String path) throws IOException;

	long getLength(Context ctx, String path) throws IOException;
}
