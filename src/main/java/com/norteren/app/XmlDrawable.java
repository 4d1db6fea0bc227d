package com.norteren.app;

/**
 * A drawable defined in the app tree, generated as a drawable XML resource named after this node
 * ("@drawable/_gen" plus the int id).
 */
public abstract class XmlDrawable extends Drawable {
}
