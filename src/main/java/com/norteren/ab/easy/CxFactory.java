package com.norteren.ab.easy;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Makes every Rhino context a TheContext, so that TheContext.cx() and Easy.cx() can cast the
 * current context.
 */
public class CxFactory extends ContextFactory {
	@Override
	protected Context makeContext() {
		return new TheContext(this);
	}
}
