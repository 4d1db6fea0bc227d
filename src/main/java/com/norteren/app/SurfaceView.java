package com.norteren.app;

/**
 * Node of an android.view.SurfaceView (or a subclass).
 */
public class SurfaceView extends View {
}
