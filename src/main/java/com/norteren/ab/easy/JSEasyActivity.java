/*
 * Adapts an EasyActivity to JSAppActivity with copyStream and default-layout setup turned into
 * no-ops. initActivity is also made empty, so the superclass initialization runs only when
 * actualInitActivity is called.
 */
package com.norteren.ab.easy;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.norteren.support7.JSAppActivity;

import org.json.JSONObject;

public class JSEasyActivity extends JSAppActivity {

    final EasyActivity activity;

    public JSEasyActivity(EasyActivity activity) {
        super(activity);
        this.activity = activity;
        Log.i("JSEasyActivity", "constructor");
    }

    @Override
    public void copyStream(Intent data, Uri uri, JSONObject obj) {

    }

    @Override
    protected void setupDefaultLayout(String layoutStr) {

    }

    @Override
    public void initActivity() {
        Log.i("JSEasyActivity", "initActivity");
        // the actual initialization is deferred to actualInitActivity()
    }

    public void actualInitActivity() {
        super.initActivity();
    }
}
