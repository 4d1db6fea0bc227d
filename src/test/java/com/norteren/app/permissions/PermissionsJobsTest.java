/*
 * Robolectric tests of the permission jobs, where each Main checks a set of permissions and then
 * requests it. The activity shadow exposes the permission request, and the test answers it by
 * calling onRequestPermissionsResult directly. A cancelled dialog, a granted request and an empty
 * permission list are traced through their console lines.
 */
package com.norteren.app.permissions;

import static com.dalrivex.easyrecharge.Defs.*;
import static com.norteren.app.Defs.js;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionsJobsTest {
	@After
	public void after() throws Exception {
		// Runs after every test, so no app definition carries over to the next test.
		Apps.use(null);
	}

	/**
	 * permissionFields are the fields of App.Permissions, e.g. "\"CAMERA\": " + bool(true);
	 * onGranted logs "at once" when this.requestCode is undefined and otherwise the number of
	 * grant results.
	 */
	private static Main start(String permissionFields) throws Exception {
		String permissions = node("App.Permissions", permissionFields);
		return Apps.start(Apps.app("\"features\": " + list("Activity.Features",
				node("Permissions.Check", "\"permissions\": " + permissions
						+ ", \"onDenied\": " + js("console.log('denied ' + _result_.denied[0])")
						+ ", \"onGranted\": " + js("console.log('all granted')")),
				node("Permissions.Request", "\"permissions\": " + permissions
						+ ", \"onGranted\": " + js("console.log('granted ' + (this.requestCode === undefined ? 'at once' : grantResults.length))")
						+ ", \"onDenied\": " + js("console.log('refused')"))),
				CONTENT_FRAGMENT, "")).get();
	}

	/** Main checks the camera permission, finds it denied and asks; the user grants it. */
	@Test
	public void checksAndRequestsPermissions() throws Exception {
		Main main = start("\"CAMERA\": " + bool(true));
		// The request made by Main's Permissions.Request step, with the code that its answer must
		// carry.
		PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
		// Another Main asks too, and the user cancels: no grant results.
		Main cancelled = start("\"CAMERA\": " + bool(true));
		// Empty arrays stand for a cancelled dialog, which runs onDenied and logs "refused".
		cancelled.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);

		// The permission is granted in the shadow before the answer comes, so onGranted logs
		// "granted 1".
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Each Main's Check logs one denied line before any answer, hence two in a row.
		assertEquals(Arrays.asList("denied android.permission.CAMERA", "denied android.permission.CAMERA", "refused", "granted 1"), said());
	}

	/** A request for an empty list asks the user nothing and counts as granted. */
	@Test
	public void emptyRequestAsksNothing() throws Exception {
		Main main = start("");
		// An empty list makes no request, and both Check and Request report granted at once.
		assertNull(shadowOf(main).getLastRequestedPermission());
		assertEquals(Arrays.asList("all granted", "granted at once"), said());
	}
}
