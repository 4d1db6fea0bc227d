/*
 * Declares no members of its own; everything comes from AppObject.
 */
package com.norteren.app.app;

import com.norteren.app.AppObject;

public class Settings extends AppObject {
}
