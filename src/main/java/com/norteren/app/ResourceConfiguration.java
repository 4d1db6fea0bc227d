package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.app.app.resource_configuration.Language;
import com.norteren.app.app.resource_configuration.LayoutDirection;
import com.norteren.app.app.resource_configuration.NightMode;
import com.norteren.app.app.resource_configuration.ScreenOrientation;
import com.norteren.app.app.resource_configuration.ScreenPixelDensity;
import com.norteren.app.app.resource_configuration.ScreenSize;

/**
 * Holds lazily resolved qualifiers of a resource configuration: screen orientation, night mode,
 * available height and width, screen size and pixel density, language, layout direction, version
 * and smallest width. The class declares no behaviour of its own.
 */
public class ResourceConfiguration extends AppObject {

	private LazyField<ScreenOrientation> screenOrientation;
	private LazyField<NightMode> nightMode;
	/**
	 * Available height, available width, version and smallest width are plain integer values; the
	 * other qualifiers use their own typed classes.
	 */
	private LazyField<IntegerValue> availableHeight;
	private LazyField<IntegerValue> availableWidth;
	private LazyField<ScreenSize> screenSize;
	private LazyField<ScreenPixelDensity> screenPixelDensity;
	private LazyField<Language> language;
	private LazyField<LayoutDirection> layoutDirection;
	private LazyField<IntegerValue> version;
	private LazyField<IntegerValue> smallestWidth;

}
