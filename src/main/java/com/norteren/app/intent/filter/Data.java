package com.norteren.app.intent.filter;

import android.content.IntentFilter;
import android.os.PatternMatcher;

import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

/**
 * A data element of an intent filter, with the attributes of the manifest &lt;data&gt; element.
 * Every attribute that is set is added to the filter.
 */
public class Data extends AppObject implements Element {
	private StringValue scheme;
	private StringValue host;
	private StringValue port;
	private StringValue path;
	private StringValue pathPrefix;
	private StringValue pathPattern;
	private StringValue mimeType;

	private static String str(StringValue v) {
		return v != null ? v.getString() : null;
	}

	@Override
	public void addSelf(IntentFilter filter) {
		String scheme = str(this.scheme);
		if (scheme != null)
			filter.addDataScheme(scheme);
		String host = str(this.host);
		if (host != null)
			filter.addDataAuthority(host, str(port));
		if (str(path) != null)
			filter.addDataPath(str(path), PatternMatcher.PATTERN_LITERAL);
		if (str(pathPrefix) != null)
			filter.addDataPath(str(pathPrefix), PatternMatcher.PATTERN_PREFIX);
		if (str(pathPattern) != null)
			filter.addDataPath(str(pathPattern), PatternMatcher.PATTERN_SIMPLE_GLOB);
		String mimeType = str(this.mimeType);
		if (mimeType != null) {
			try {
				filter.addDataType(mimeType);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new AppError(e, "mimeType");
			}
		}
	}
}
