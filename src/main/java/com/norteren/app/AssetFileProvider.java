/*
 * Component that declares a lazily resolved path value and nothing else.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.app.app.Component;

public class AssetFileProvider extends Component {
	private LazyField<StringValue> path;
}
