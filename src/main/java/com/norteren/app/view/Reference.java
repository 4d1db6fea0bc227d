/*
 * The type of the view reference field used by view event handlers; it adds nothing to
 * IdReference.
 */
package com.norteren.app.view;

import com.norteren.app.IdReference;

public class Reference extends IdReference
{
}
