/*
 * Makes a checked text view toggle its check mark on each click, then run the onCheckedChange
 * action with the view and its new checked state in a fresh scope.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class CheckedTextView extends TextView {

    private LazyField<Action> onCheckedChange;

    private BooleanValue checkMarkOnLeft;

    public void setupView(android.view.View view, final Scope s) {

        super.setupView(view,s);

        // If a click listener is already set, it is kept and this toggle handler is not added.
        if(view.hasOnClickListeners()) return;

        view.setOnClickListener(
                new android.view.View.OnClickListener(){
                    public void onClick(android.view.View v) {
                        android.widget.CheckedTextView tv = (android.widget.CheckedTextView) v;
                        tv.toggle();
                        if(onCheckedChange!=null) {
                            Scope scp = makeNewScope();
                            scp.put("_ThisView_",v);
                            scp.put("view",v);
                            scp.put("isChecked",tv.isChecked());
                            executeBoxed("onCheckedChange",onCheckedChange.get(),scp);
                        }
                    }
                }
        );

    }
}
