package com.norteren.app;

import android.util.Log;
import android.widget.Toast;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class ShowToast extends AppObject implements Action {

    // The message to display with the toast.
    private LazyField<Action> message;

    // If true, then the toast will appear for a longer time.
    private LazyField<BooleanValue> displayLonger;
    
    @Override
    public Object execute(Scope scope) {
        String message_ = evalToString(message, null, scope);
        // A null message shows nothing and only logs a warning.
        if (message_ != null) {
            // When displayLonger is absent it counts as false, giving the short duration.
            int duration = evalToBoolean(displayLonger, false, scope) ?
                    Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
            Toast.makeText(easy.context, message_, duration).show();
        } else {
            Log.w("ShowToast", "message is null");
        }
        // The result is cleared either way, so this action yields no value.
        scope.removeResult();
        return null;
    }
}
