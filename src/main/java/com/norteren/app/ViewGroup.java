/*
 * Extends the view node to containers. Local setup is inherited unchanged, and afterChildrenSetup
 * is an empty hook that tryToSetupView calls after the children are set up. Remote setup also
 * passes the RemoteViews, scope and state to each item of 'views' that can be revived remotely.
 */
package com.norteren.app;

import android.widget.RemoteViews;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.RemoteRevivable;
import com.norteren.ab.easy.Scope;
import com.norteren.ab.easy.State;

public class ViewGroup extends View {
	private LazyField<ViewList> views;
	
	@Override
	public void setupView(android.view.View view, Scope scope) {
		super.setupView(view, scope);
	}

	public void afterChildrenSetup(android.view.ViewGroup view,
			Scope scope) {
	}

	@Override
	public void setupRemoteView(final RemoteViews remote, final Scope scope,
			final State state) {
		super.setupRemoteView(remote, scope, state);
		if (views != null) {
			views.get().visitItems(new List.ListItemVisitor() {
				@Override
				public boolean visit(Object item, int index, List list) {
					if (item instanceof RemoteRevivable)
						((RemoteRevivable) item).setupRemoteView(remote, scope,
								state);
					return false;
				}
			});
		}
	}
}
