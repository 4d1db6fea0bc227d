/*
 * Image view definition that, on top of the base view setup, binds the imageValue action. The
 * Updater handed to valueSetup evaluates whatever action it is given and passes the result to
 * SetImage.setImage for the underlying android ImageView.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.image_view.SetImage;

public class ImageView extends View {

    private LazyField<Action> imageValue;

    private void imageUpdate(android.view.View view, Action newAction, Scope scope) {
        final Object newImageSource = executeIfAction(newAction, scope);
        populate_image(view, newImageSource, scope);
    }

    @Override
    public void setupView(android.view.View view, Scope scope) {
        super.setupView(view, scope);
    }

    @Override
    protected void setupValues(android.view.View androidView, Scope scope) {
        super.setupValues(androidView, scope);
        if (imageValue != null) valueSetup(androidView, imageValue.get(), new Updater() {
            public void update(android.view.View androidView, Action newAction, Scope scope) {
                imageUpdate(androidView, newAction, scope);
            }
        }, scope);
    }

    public void populate_image(android.view.View androidView, Object imageSource, Scope scope) {
        // A view that is not an android.widget.ImageView makes this cast throw ClassCastException.
        android.widget.ImageView imageView = (android.widget.ImageView) androidView;
        SetImage.setImage(imageView, imageSource, easy, this);
    }
}
