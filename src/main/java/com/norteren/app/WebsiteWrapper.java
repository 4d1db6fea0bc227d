/*
 * Declares lazily resolved fields for a website wrapper: a string URL and boolean flags, with no
 * logic of its own.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;

public class WebsiteWrapper extends AppBase {

	private LazyField<BooleanValue> loadProgressBar;
	private LazyField<BooleanValue> forceDarkAllowed;
	private LazyField<BooleanValue> fullScreen;
	private LazyField<BooleanValue> refresh;
	private LazyField<StringValue> url;
	private LazyField<BooleanValue> zoom;

}
