/*
 * Starts Main on a definition whose features declare colour, dimension, drawable, style, string
 * and layout resources and whose activity variables refer to them. It then checks the inflated
 * views and the values the variables hold. Each resource is named after the node it describes, as
 * _gen plus its id, so lookups through easy.getIntRef and R use that name. The layout of node 401
 * is reached three ways: as the fragment's layout through reference 446, as a variable, and as a
 * node.
 */
package com.norteren.app;

import static com.norteren.app.Defs.*;
import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;

import com.dalrivex.easyrecharge.Apps;
import com.dalrivex.easyrecharge.Main;
import com.dalrivex.easyrecharge.R;
import com.norteren.ab.easy.Easy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 6 of the view area: resource nodes give the code their ids and values (colours, dimension,
 * drawables, style, string, id and layout references), named after their node ids (res/*\/_gen44x).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceNodeTest {
	private ActivityController<Main> main;

	@After
	public void tearDown() throws Exception {
		Apps.use(null);
	}

	/**
	 * A global Variable whose init is a raw node; its value is read back with eval or from the
	 * global scope.
	 */
	private static String variable(String name, String init) {
		return node("Variable", "\"name\": \"" + name + "\", \"init\": " + init);
	}

	private static String ref(String type, String ref) {
		return node(type, "\"ref\": \"" + ref + "\"");
	}

	@Test
	public void resourceNodesGiveIdsAndValues() throws Exception {
		// StateListColor 440 is given inline as the text colour of 402 and reused by 403 through
		// {"ref": 440}, so both checks expect the same colour.
		String stateList = node("StateListColor", 440, "");
		// Each resource is a feature keyed by its name, so the view and variable references below
		// can find it.
		String features = "\"primary\": " + node("ColorResource", "\"name\": \"primary\", \"color\": "
						+ node("Color", "\"color_\": 4279592384")) + ", "
				+ "\"_gen401\": " + node("LayoutResource", "\"name\": \"_gen401\", \"view\": " + screen401(
						402, "\"textColorValue\": " + stateList + ", \"backgroundColorValue\": "
								+ ref("ColorReference", "@color/primary"),
						403, "\"backgroundColorValue\": {\"ref\": 440}",
						406, "\"progressValue\": " + node("Dimension", 441, "\"unit\": "
								+ node("DimensionUnit", "\"value_\": \"px\"")))) + ", "
				+ "\"_gen441\": " + node("DimensionResource", "\"name\": \"_gen441\", \"dimension\": {\"ref\": 441}") + ", "
				+ "\"_gen442\": " + node("DrawableResource", "\"name\": \"_gen442\", \"drawable\": {\"ref\": 442}") + ", "
				+ "\"_gen28\": " + node("StyleResource", "\"name\": \"_gen28\"") + ", "
				+ "\"_gen53\": " + node("StringResource", "\"name\": \"_gen53\"");
		// The variables cover each kind of reference; the night-mode ResourceConfiguration sits in
		// the same feature list.
		main = Apps.start(Apps.app("\"features\": " + node("Activity.Features", "\"list_\": ["
						+ variable("color", node("Color", "\"color_\": 4281558681")) + ", "
						+ variable("style", node("Style", 28, "")) + ", "
						+ variable("string", ref("ResourceReference", "@string/_gen53")) + ", "
						+ variable("id", ref("IdReference", "@id/_gen402")) + ", "
						+ variable("layout", ref("LayoutReference", "@layout/_gen401")) + ", "
						+ variable("shape", node("ShapeDrawable.Rectangle", 442, "")) + ", "
						+ variable("states", node("StateListDrawable", 443, "")) + ", "
						+ variable("layers", node("LayerListDrawable", 444, "")) + ", "
						+ variable("bitmap", node("BitmapDrawable", 445, "")) + ", "
						+ node("ResourceConfiguration", "\"nightMode\": "
								+ node("App.ResourceConfiguration.NightMode", "\"value_\": \"night\"")) + "]"),
				"\"ContentFragment\": " + node("Fragment", "\"name\": \"ContentFragment\", \"layout\": "
						+ node("LayoutReference", 446, "\"ref\": \"@layout/_gen401\"")) + ", " + features, ""));
		Easy easy = easy(main);
		// View ids come from the generated id resources, looked up by name and resource type.
		android.widget.TextView text = main.get().findViewById(easy.getIntRef("_gen402", "id"));
		assertEquals(0xff00aa00, text.getCurrentTextColor());
		assertEquals(0xff1565c0, ((ColorDrawable) text.getBackground()).getColor());
		assertEquals(0xff00aa00, ((ColorDrawable) main.get().findViewById(easy.getIntRef("_gen403", "id"))
				.getBackground()).getColor());
		// The progress comes from dimension node 441, given in px and published as resource
		// _gen441.
		assertEquals(12, ((android.widget.ProgressBar) main.get().findViewById(easy.getIntRef("_gen406", "id")))
				.getProgress());

		// eval returns text, so integer results are compared as their decimal strings.
		assertEquals(String.valueOf(0xff336699), eval(main, "color"));
		// Style 28 and string 53 resolve to the R constants named after their node ids.
		assertEquals(String.valueOf(R.style._gen28), eval(main, "style"));
		assertEquals(String.valueOf(R.string._gen53), eval(main, "string"));
		assertEquals(String.valueOf(easy.getIntRef("_gen402", "id")), eval(main, "id"));
		assertEquals(String.valueOf(easy.getIntRef("_gen401", "layout")), eval(main, "layout"));
		com.norteren.ab.easy.Scope global = easy.getGlobal();
		// Each drawable node yields an Android drawable object; a ShapeDrawable.Rectangle gives a
		// GradientDrawable.
		assertTrue(global.get("shape") instanceof android.graphics.drawable.GradientDrawable);
		assertTrue(global.get("states") instanceof android.graphics.drawable.StateListDrawable);
		assertTrue(global.get("layers") instanceof android.graphics.drawable.LayerDrawable);
		assertTrue(global.get("bitmap") instanceof android.graphics.drawable.BitmapDrawable);

		// Resources are features, found by name; a layout reference finds its layout's node so.
		assertSame(easy.findNode(401), ((LayoutReference) easy.findNode(446)).getView());
		// findFeature looks a resource up by name and returns its concrete subclass.
		assertTrue(easy.findFeature("primary", Resource.class) instanceof ColorResource);
		assertTrue(easy.findFeature("_gen441", Resource.class) instanceof DimensionResource);
		assertTrue(easy.findFeature("_gen442", Resource.class) instanceof DrawableResource);
		assertTrue(easy.findFeature("_gen28", Resource.class) instanceof StyleResource);
		assertTrue(easy.findFeature("_gen53", Resource.class) instanceof StringResource);
	}
}
