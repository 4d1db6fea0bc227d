/*
 * Configures a pager widget after the inherited setup. The off-screen page limit comes from
 * offScreenLimit, defaulting to 2. The adapter field may yield a project Adapter, which builds a
 * PagerAdapter for this pager, or a ready PagerAdapter; other non-null types are rejected. When an
 * adapter is declared and the pager's first child is a material TabLayout, the tabs are linked to
 * the pager.
 */
package com.norteren.app;

import androidx.viewpager.widget.PagerAdapter;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.view_pager.Adapter;

public class ViewPager extends ViewGroup {
	private LazyField<TabLayout> tabs;
	private LazyField<Adapter> adapter;
	private LazyField<IntegerValue> offScreenLimit;

	@Override
	public void setupView(android.view.View viewX, Scope scope) {
		super.setupView(viewX, scope);
		int max = evalToInteger(offScreenLimit, 2, scope);
		androidx.viewpager.widget.ViewPager view =
			(androidx.viewpager.widget.ViewPager) viewX;
		view.setOffscreenPageLimit(max);
		
		if (adapter != null) {
			Object a = executeIfAction(adapter, scope);
			if (a instanceof Adapter)
				view.setAdapter(((Adapter) a).create(view, this));
			else if (a instanceof PagerAdapter)
				view.setAdapter(
						(PagerAdapter) a);
			else if (a != null)
				throw new AppError("Unknown adapter type: " + a.getClass()
					.getName(), "adapter");
			if (view.getChildCount() != 0) {
					
				android.view.View child = view.getChildAt(0);
				if (child instanceof com.google.android.material.tabs.TabLayout) {
					com.google.android.material.tabs.TabLayout tabView =
						(com.google.android.material.tabs.TabLayout)
							child;
					tabView.setupWithViewPager(view, true);
				}
			}
		}
	}
}
