/*
 * Finds the toolbar by its integer view id in the current activity and installs it as that
 * activity's support action bar.
 */
package com.norteren.app;

public class Toolbar extends ViewGroup {
    
    public void setupAsActionBar() {
        androidx.appcompat.widget.Toolbar tb = (androidx.appcompat.widget.Toolbar)easy.activity.findViewById(getIntViewId());
        easy.activity.setSupportActionBar(tb);
    }
    
}
