/*
 * A FrameLayout that turns on clip-to-outline in every constructor, so children are drawn only
 * within the view's outline as shaped by its background or outline provider.
 */
package com.norteren.ab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * This ViewGroup will clip its children to outline.
 *
 */
public class ClipToOutline extends FrameLayout {

    public ClipToOutline(Context context) {
        super(context);
        init();
    }

    public ClipToOutline(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClipToOutline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Both this four-argument super constructor and setClipToOutline need API level 21.
     */
    public ClipToOutline(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        setClipToOutline(true);
    }

}
