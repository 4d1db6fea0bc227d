/*
 * Shows a view as an application overlay window with the evaluated size and gravity, and returns
 * that view so Destroy can later remove it. A touch listener sharing the window's LayoutParams
 * moves the window when dragging is enabled and treats a press released near its start as a click.
 * FLAG_NOT_FOCUSABLE keeps key input going to whatever is underneath.
 */
package com.norteren.app.system_overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class Create extends AppObject implements Action {

    private Action view;
    private Action height;
    private Action width;
    private Action gravity;
    private Action onClick;
    private Action draggable;

    /**
     * Pixels a finger must travel on either axis before a move is applied. This is separate from
     * the system touch slop used to detect clicks.
     */
    private static final int TOUCH_THRESHOLD = 20;

    public Object execute(Scope scope) {
        final View view1 = evalToView(view, scope);
        // Passed straight through as window dimensions, so the LayoutParams constants MATCH_PARENT
        // (-1) and WRAP_CONTENT (-2) work here too.
        final int h = evalToInteger(height, 0, scope);
        final int w = evalToInteger(width, 0, scope);
        // Gravity flags such as Gravity.TOP | Gravity.RIGHT. With 0 no gravity bits are set, so
        // the drag branches below fall through to plain addition.
        final int gravity_value = evalToInteger(gravity, 0, scope);
        final boolean f_draggable = evalToBoolean(draggable, false, scope);

        final WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(w, h,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

        params.gravity = gravity_value;

        final WindowManager windowManager = (WindowManager) easy.context.getSystemService(Context.WINDOW_SERVICE);

        view1.setOnTouchListener(new View.OnTouchListener() {

            // Per-gesture state, set on ACTION_DOWN and read by the later move and up events.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("AOTW", "onTouch action=" + event.getAction() );

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the window offset and the raw screen touch point at press time,
                        // and each move is computed relative to these.
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        {
                            // Calculate the difference between initial touch and current touch
                            int dx = (int) (event.getRawX() - initialTouchX);
                            int dy = (int) (event.getRawY() - initialTouchY);

                            if (Math.abs(dx) > TOUCH_THRESHOLD || Math.abs(dy) > TOUCH_THRESHOLD) {

                            // With RIGHT gravity, x counts inward from the right edge, so it must
                            // shrink as the finger moves right. Starting at x=100, dx=30 gives 70,
                            // while with LEFT gravity it gives 130. A dx of 15 with dy under 20
                            // changes nothing.
                            if ((params.gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                                params.x = initialX - dx;
                            } else {
                                params.x = initialX + dx;
                            }

                            if ((params.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                                params.y = initialY - dy;
                            } else {
                                // Gravity is either TOP, CENTER, or something else default
                                // Target positive Y moving down from top or center
                                params.y = initialY + dy;
                            }


                                // The offsets are computed regardless, but the window is only
                                // relaid out when dragging is enabled.
                                if (f_draggable) {
                                    windowManager.updateViewLayout(view1, params);

                                    Log.i("AOTW", "onTouch position updated, x=" + params.x + ", y=" + params.y);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:

                        ViewConfiguration vc = ViewConfiguration.get( view1.getContext());
                        int touchSlop = vc.getScaledTouchSlop(); // Android's touch slop

                        // Compares the total travel since the press with the system touch slop. If
                        // the slop is 16, a release 10 px from the press counts as a click, even
                        // after a drag away and back.
                        if (Math.abs(event.getRawX() - initialTouchX) <= touchSlop &&
                                Math.abs(event.getRawY() - initialTouchY) <= touchSlop) {

                            if (onClick != null) {
                                // The listener fires long after execute has returned, so the
                                // handler gets its own scope with the touched view bound under two
                                // names.
                                Scope scope = makeNewScope();
                                scope.put("view", v);
                                scope.put("_ThisView_", v);

                                executeBoxed("onClick", onClick, scope);
                            }
                        }

                        break;
                }
                // Returning true consumes every event, so the view's own click and long-press
                // handling never runs and onClick here is the only click path.
                return true;
            }
        });

        // Adding a TYPE_APPLICATION_OVERLAY window fails unless the app holds permission to draw
        // over other apps.
        windowManager.addView(view1, params);


        scope.putResult(view1);

        return scope.result();
    }
}
