/*
 * A Robolectric test of the fragment jobs on a layout with two containers. One container holds
 * ContentFragment by reference, the other switches layout pages by event. Activity-level listeners
 * log each fragment view created and destroyed, and the exact log order shows when the old view
 * goes relative to the new one.
 */
package com.norteren.app.fragment;

import static com.dalrivex.easyrecharge.Defs.*;
import static com.norteren.app.Defs.js;
import static com.norteren.app.Defs.str;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FragmentJobsTest {
	@After
	public void after() throws Exception {
		// Runs after every test, so no app definition carries over to the next test.
		Apps.use(null);
	}

	/**
	 * Main shows layout 710: container 711 gets ContentFragment by reference, container 712
	 * shows layout pages by event; fragment.Set replaces 711's fragment with arguments.
	 */
	@Test
	public void placesAndSwitchesFragments() throws Exception {
		// View 711 holds ContentFragment, and view 712 starts on page _gen714 and changes page on
		// the event "page".
		String nodes = "\"nodes\": ["
				+ node(711, "FragmentContainerView", "\"fragment\": "
						+ node("Fragment.Reference", "\"name\": \"ContentFragment\""))
				+ ", " + node(712, "EventControlledFragmentContainer",
						"\"eventName\": \"page\", \"startName\": \"_gen714\"") + "]";
		// ContentFragment shows layout _gen714 and logs its "who" argument, which is "nobody" when
		// no argument is given.
		String contentFragment = "\"ContentFragment\": " + node("Fragment", "\"name\": \"ContentFragment\", "
				+ "\"layout\": " + node("LayoutReference", "\"ref\": \"@layout/_gen714\"")
				+ ", \"onViewCreated\": " + list("Sequence",
						node("Fragment.Argument", "\"name\": \"who\", \"defaultValue\": " + str("nobody")),
						js("console.log('for ' + _result_)")));
		// Fragment.Set puts a new ContentFragment with who='you' into container _gen711 when the
		// "swap" event fires.
		String definition = Apps.app("\"features\": " + list("Activity.Features",
				node("Activity.SetContentView", "\"view\": " + str("@layout/_gen710")
						+ ", \"ignoreDecor\": " + bool(true)),
				node("Fragment.OnFragmentViewCreated",
						"\"action\": " + js("console.log('created ' + fragment.getClass().getSimpleName())")),
				node("Fragment.OnFragmentViewDestroyed",
						"\"action\": " + js("console.log('gone ' + fragment.getClass().getSimpleName())")),
				node("OnEvent", "\"eventName\": " + str("swap") + ", \"action\": " + node("Fragment.Set",
						"\"container\": " + str("@id/_gen711")
						+ ", \"fragment\": " + node("Fragment.Reference", "\"name\": \"ContentFragment\"")
						+ ", \"arguments\": " + js("({who: 'you'})")))),
				contentFragment, "");
		// The nodes are spliced in by dropping the definition's last character and closing it
		// again, so the definition must end with a single closing brace.
		definition = definition.substring(0, definition.length() - 1) + ", " + nodes + "}";
		Main main = Apps.start(definition).get();
		// Idling lets the fragment transactions commit before their logs are read.
		ShadowLooper.idleMainLooper();
		// ContentFragment's own onViewCreated line comes before the activity-level created line,
		// and container 712 shows an EasyFragment.
		assertEquals(Arrays.asList("for nobody", "created ContentFragment", "created EasyFragment"), said());

		// The event's value "_gen715" names the next page, whose text is "page 715".
		main.getEasy().events.dispatchEvent("page", "_gen715");
		ShadowLooper.idleMainLooper();
		ViewGroup pages = main.findViewById(main.getResources().getIdentifier("_gen712", "id", main.getPackageName()));
		assertEquals("page 715", ((TextView) pages.getChildAt(0)).getText().toString());

		// The new fragment's view is created before the old one's is gone, for both the page
		// switch and the swap.
		main.getEasy().events.dispatchEvent("swap");
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("for nobody", "created ContentFragment", "created EasyFragment",
				"created EasyFragment", "gone EasyFragment", "for you", "created ContentFragment",
				"gone ContentFragment"), said());
	}
}
