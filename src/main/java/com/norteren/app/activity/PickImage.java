package com.norteren.app.activity;

import android.content.Intent;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;

public class PickImage extends Start {

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
    }

    @Override
    public Intent getIntent(Scope scope) {
        Intent intent = super.getIntent(scope);
        if (intent.getAction() == null) {
            intent.setAction(Intent.ACTION_PICK);
        };
        if (intent.getType() == null) {
            intent.setType("image/*");
        };
        return intent;
    }

    @Override
    public void handleResult(Intent intent) {
        Scope scope = makeNewScope();
        // The result intent's data, type and the intent itself are exposed in a new scope before
        // onResult runs.
        scope.put("data", intent.getData());
        scope.put("type", intent.getType());
        scope.put("intent", intent);
        runOnResult("PickImage.onResult", scope);
    }

    @Override
    public boolean isForResult() {
        return true;
    }

}
