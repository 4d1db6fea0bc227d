/*
 * Builds an IntentFilter from a list of Element items, each adding itself to the same filter in
 * list order. The filter becomes the scope result. getAction gives the name of the first filter
 * Action element, or null when there is no list or no such element.
 */
package com.norteren.app.intent;

import android.content.IntentFilter;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.BooleanValue;
import com.norteren.app.IntegerValue;
import com.norteren.app.List;
import com.norteren.app.activity.ActivityFeature;
import com.norteren.app.intent.filter.Element;

public class Filter extends AppObject implements ActivityFeature, Action
{
    private List elements;
    private BooleanValue autoVerify;
    private IntegerValue order;
    
    public String getAction() {
        if (elements != null) {
            int length = elements.length();
            for (int i = 0; i < length; i++) {
                Element element = (Element) elements.get(i);
                // The full class name is needed because Action here already means the imported
                // com.norteren.app.Action.
                if (element instanceof com.norteren.app.intent.filter.Action) {
                    return ((com.norteren.app.intent.filter.Action) element).getName();
                }
            }
        }
        return null;
    }

    @Override
    public Object execute(Scope scope)
    {
        IntentFilter intentFilter = new IntentFilter();
        int length = elements.length();
        for (int i = 0; i < length; i++) {
            Element element = (Element)elements.get(i);
            // Elements mutate one shared filter, so each element adds to what earlier elements
            // already set.
            element.addSelf(intentFilter);
        }
        scope.putResult(intentFilter);
        return scope.result();
    }
}
