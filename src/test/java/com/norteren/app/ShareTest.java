/*
 * Starts an app whose nodes share a file from the files directory, share one asset through two
 * providers, and share a relative path inside a Try. It then reads each started chooser back,
 * newest first, together with the content behind its stream URI. forgetFileProviderRoots runs both
 * before and after the test, so FileProvider roots from another test are cleared.
 */
package com.norteren.app;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.node;
import static com.norteren.app.Defs.str;
import static com.norteren.app.SystemDefs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.dalrivex.easyrecharge.Apps;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: sharing a file through the app's FileProvider and an asset through the AssetFileProvider
 * and the AssetContentProvider; the receiving side reads the shared content.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Before
	@After
	public void forgetRoots() throws Exception {
		// Annotated both @Before and @After, so it runs on both sides of the test.
		forgetFileProviderRoots();
	}

	@After
	public void tearDown() throws Exception {
		Apps.use(null);
	}

	@Test
	public void shareFileAndAssets() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The file is written before the app starts, because the shared nodes run during start and
		// the receiver reads it afterwards.
		Files.writeString(new File(app.getFilesDir(), "s.txt").toPath(), "shared");
		Apps.start(app("",
				node("ShareFile", "\"file\": " + js("easy.context.getFilesDir() + '/s.txt'") + ", \"fileProvider\": \"FileProvider\""),
				node("ShareAsset", "\"file\": " + str("sample.js") + ", \"provider\": " + str("AssetFileProvider")),
				node("ShareAsset", "\"file\": " + str("sample.js") + ", \"provider\": " + str("AssetContentProvider")),
				node("Try", "\"body\": " + node("ShareFile", "\"file\": " + str("s.txt") + ", \"fileProvider\": \"FileProvider\"")
						+ ", \"onError\": " + log("error.getMessage()"))));
		// The latest chooser comes first.
		String pkg = "content://com.dalrivex.easyrecharge.";
		// Each provider's authority is the package plus the provider name. The asset's text ends
		// in a newline, while "shared" has none.
		assertEquals(pkg + "AssetContentProvider/sample.js text/javascript 'sample text'\n", received(app));
		assertEquals(pkg + "AssetFileProvider/sample.js text/javascript 'sample text'\n", received(app));
		assertEquals(pkg + "FileProvider/files/s.txt text/plain shared", received(app));
		// Only three choosers were started; the failing share inside the Try starts none.
		assertNull(shadowOf(app).getNextStartedActivity());
		// The relative path is rejected, and onError logs the error's message.
		assertTrue(logs().get(0).contains("Invalid file path: s.txt (field file)"));
	}

	/** The shared stream, its type, and what the app chosen from the next chooser reads from it. */
	private static String received(Application app) throws Exception {
		// Unwraps the chooser to its ACTION_SEND intent and opens the stream URI through the
		// content resolver. It returns "uri type content", with the content read fully as UTF-8.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		return uri + " " + send.getType() + " "
				+ new String(app.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8);
	}
}
