/*
 * Saves the content of an edit text as a JSON object with a single text key, and restores it from
 * that object.
 */
package com.norteren.app;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class EditText extends TextView {

    @Override
    public String getStateForPersistence(View v) {
        android.widget.EditText et = (android.widget.EditText) v;
        JSONObject json = new JSONObject();
        try {
            // Putting a string under a non-null key cannot fail, so the empty catch is there only
            // for the checked exception.
            json.put("text", et.getText().toString());
        } catch (JSONException e) {}

        return json.toString();
    }

    @Override
    public void restoreState(View v, String state) {
        android.widget.EditText et = (android.widget.EditText) v;
        try {
            JSONObject json = new JSONObject(state);
            String text = json.optString("text", null);
            // Malformed JSON or a missing text key leaves the field unchanged.
            if (text != null) et.setText(text);
        } catch (JSONException e) {}
    }

}
