package com.norteren.ab;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that shows one of its children at a time; the others are GONE. The first child is
 * shown after inflation. A child is chosen by position or by id.
 */
public class ViewSelector extends FrameLayout {
	private int position = -1;

	public ViewSelector(Context context) {
		super(context);
	}

	public ViewSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (position < 0 && getChildCount() > 0)
			switchToPosition(0);
	}

	/**
	 * The position of the shown child, or -1 when none was chosen yet.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Shows the child at index and hides the others. An index out of range is ignored.
	 */
	public void switchToPosition(int index) {
		int count = getChildCount();
		if (index < 0 || index >= count) {
			Log.w("ViewSelector", "No child at position " + index + ", count=" + count);
			return;
		}
		for (int i = 0; i < count; i++)
			getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
		position = index;
	}

	/**
	 * Shows the child for an id, such as the id of a selected menu item: the child with that view
	 * id, or else the child whose String tag is the id's resource entry name (e.g. "home" for
	 * R.id.home). An id with no child is ignored.
	 */
	public void switchTo(int id) {
		int index = indexOfId(id);
		if (index < 0) {
			Log.w("ViewSelector", "No child for id " + id);
			return;
		}
		switchToPosition(index);
	}

	private int indexOfId(int id) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (getChildAt(i).getId() == id)
				return i;
		}
		String name;
		try {
			name = getResources().getResourceEntryName(id);
		} catch (Resources.NotFoundException e) {
			return -1;
		}
		for (int i = 0; i < count; i++) {
			Object tag = getChildAt(i).getTag();
			if (tag instanceof String && tag.equals(name))
				return i;
		}
		return -1;
	}
}
