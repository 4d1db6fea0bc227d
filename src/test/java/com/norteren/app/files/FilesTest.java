/*
 * A Robolectric test of the file jobs: temporary files inside a new directory, content written and
 * read through the app's FileProvider, assets read, copied and run as a script, a Cache that
 * prepares each key once, a recursive delete and an unzip. Some steps report later than others, so
 * the test waits for ten log lines and then compares them in order. Roots registered with the
 * FileProvider are forgotten before and after the test so they do not leak between tests.
 */
package com.norteren.app.files;

import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.node;
import static com.norteren.app.Defs.str;
import static com.norteren.app.SystemDefs.*;
import static org.junit.Assert.*;

import com.dalrivex.easyrecharge.Apps;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: files (File, MakeDir, CreateTempFile, GetUri, DeleteFile), assets (ReadAsset, CopyAsset,
 * AssetFile), Cache, and content Write and Read through the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	/**
	 * JavaScript that yields the app's files directory, the parent of every file built by file().
	 */
	private static final String FILES_DIR = js("easy.context.getFilesDir()");

	@Before
	@After
	public void forgetRoots() throws Exception {
		// Clearing the roots both before and after keeps FileProvider roots from another test from
		// reaching this one.
		forgetFileProviderRoots();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, so no app definition carries over to the next test.
		Apps.use(null);
	}

	/**
	 * A name may hold slashes, e.g. file("d/e") points at files/d/e.
	 */
	private static String file(String name) {
		return node("Files.File", "\"parent\": " + FILES_DIR + ", \"name\": " + str(name));
	}

	@Test
	public void filesAssetsCacheAndContent() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// The archive holds a directory entry "sub/" and an empty file "sub/a.txt", unzipped at
		// the end of the run.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "z.zip")))) {
			zip.putNextEntry(new ZipEntry("sub/"));
			zip.putNextEntry(new ZipEntry("sub/a.txt"));
		}
		// The first temp file goes into d/e made by MakeDir, logging "tmp e true"; CreateTempFile
		// with no fields still makes a file that can be deleted.
		Apps.start(app("\"FileProvider\": " + node("FileProvider", "\"name\": \"FileProvider\""),
				node("Files.CreateTempFile", "\"prefix\": " + str("tmp") + ", \"suffix\": " + str(".txt")
						+ ", \"directory\": " + node("Files.MakeDir", "\"file\": " + file("d/e"))),
				log("'tmp ' + _result_.getParentFile().getName() + ' ' + _result_.exists()"),
				node("Files.CreateTempFile", ""), log("'no prefix ' + _result_.delete()"),
				node("Content.Write", "\"uri\": " + uri("d/e/f.txt") + ", \"data\": " + str("written")
						+ ", \"onSuccess\": " + log("'wrote'")),
				node("Files.ReadAsset", "\"name\": " + str("sample.js") + ", \"asText\": " + b(true)),
				log("'asset ' + _result_"),
				node("Files.ReadAsset", "\"name\": " + str("none.js") + ", \"onError\": " + log("'no asset ' + name")),
				node("ScriptFile", "\"file\": " + node("AssetFile", "\"path_\": \"sample.js\"")),
				log("'script ' + _result_"),
				node("Cache", "\"onPrepare\": " + js("prepared = (typeof prepared == 'number' ? prepared : 0) + 1; 'v' + key")),
				log("_result_.a + ' ' + _result_.a + ' ' + _result_.b + ' ' + prepared"),
				node("Content.Read", "\"uri\": " + uri("d/e/f.txt") + ", \"asText\": " + b(true)
						+ ", \"onSuccess\": " + log("'read ' + text")),
				node("Files.DeleteFile", "\"file\": " + file("d")),
				log("'deleted ' + _result_"),
				node("Files.CopyAsset", "\"from\": " + str("sample.js") + ", \"to\": " + file("copy.js")
						+ ", \"onDone\": " + node("Content.Read", "\"uri\": " + uri("copy.js") + ", \"asText\": " + b(true)
								+ ", \"onSuccess\": " + log("'read ' + text"))),
				js("var d = easy.context.getFilesDir(); files.unzip(d + '/z.zip', d + '/z')")));
		// Content writes, reads and the asset copy report later, so the test waits until ten lines
		// exist.
		awaitLogs(10);
		// "va va vb 2" shows the Cache prepares "a" only once though it is read twice, so prepared
		// counts two keys, not three.
		assertEquals(java.util.List.of("tmp e true", "no prefix true", "wrote", "asset 'sample text'\n", "no asset none.js",
				"script sample text", "va va vb 2", "read written", "deleted true", "read 'sample text'\n"), logs());
		// Deleting d removes it with its contents, e and f.txt included.
		assertFalse(new File(dir, "d").exists());
		File unzipped = new File(dir, "z/sub/a.txt");
		// The unzip has no log line to wait for, so the file is polled for up to 400 × 50 ms,
		// about 20 s.
		for (int i = 0; i < 400 && !unzipped.exists(); i++)
			Thread.sleep(50);
		assertTrue(unzipped.exists());
	}

	/**
	 * A content Uri for a file under the files directory, made through the FileProvider declared
	 * in the app as "FileProvider".
	 */
	private static String uri(String name) {
		return node("Files.GetUri", "\"file\": " + file(name) + ", \"fileProvider\": " + str("FileProvider"));
	}
}
