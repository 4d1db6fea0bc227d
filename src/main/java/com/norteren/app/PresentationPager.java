/*
 * Sets up the pager view like any frame layout and then hands it this node. A view of any other
 * class is only reported, and only when debugging is on.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * Node of a com.norteren.ab.easy.PresentationPager view. The view gets this node so that the
 * pages it inflates are bound to their nodes, each in a new scope.
 */
public class PresentationPager extends FrameLayout {

	@Override
	public void setupView(android.view.View view, Scope scope) {
		super.setupView(view, scope);
		if (view instanceof com.norteren.ab.easy.PresentationPager) {
			((com.norteren.ab.easy.PresentationPager) view).setNode(this);
		} else if (debug()) {
			debug("Not a PresentationPager view: " + view);
		}
	}
}
