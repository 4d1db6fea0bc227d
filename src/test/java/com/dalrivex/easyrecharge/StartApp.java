/*
 * Builds Main through setup(), which creates, starts and resumes it, with Robolectric's log going
 * to standard output. It then prints the decor view tree depth first, one line per view, indented
 * two spaces per level.
 */
package com.dalrivex.easyrecharge;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (mvn -B -Pstart test): starts the app as a launcher would, with Robolectric as
 * the host: TheApplication, then Main through its lifecycle to resumed. It prints the log and the
 * first screen's view tree, then ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// Set before setup, so log lines written during start-up are printed too.
		ShadowLog.stream = System.out;
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		System.out.println("--- first screen of " + main.get().getLocalClassName() + " ---");
		print(main.get().getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getName());
		if (v.getId() != View.NO_ID) {
			try {
				// Ids with no resource entry throw NotFoundException, and for them the raw number
				// is printed instead.
				line.append(" id=").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Resources.NotFoundException e) {
				line.append(" id=").append(v.getId());
			}
		}
		if (v instanceof TextView)
			line.append(" text=\"").append(((TextView) v).getText()).append('"');
		System.out.println(line);
		// Recursion ends at views that are not ViewGroups; each child level adds two spaces of
		// indent.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
