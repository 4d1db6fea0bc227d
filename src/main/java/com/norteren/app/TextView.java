/*
 * Binds a text view's text and text color to actions and sends its text-change and editor-action
 * events to script actions. setupValues hands each bound action to valueSetup with an Updater that
 * re-evaluates the value and writes it to the view. setupView registers listeners that run event
 * actions in a fresh scope. populate_text sets the text directly from a given value.
 */
package com.norteren.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class TextView extends View {
  private LazyField<Action> textValue;
  
  private LazyField<Action> textColorValue;

  // Code to be run when the user changes the text in the text view
  private LazyField<Action> onTextChange;

  // Code to be run on an editor action, such as pressing the Enter key.
  private LazyField<Action> onEditorAction;

  /**
   * Evaluates the textValue field, not the action argument, with an empty string as the fallback,
   * and writes the result as the view's text.
   */
  private void textUpdate(final android.view.View view,
      Action action, final Scope scope) {
    final String value = evalToString(this.textValue, "",
        scope);
    if (debug()) debug("textValue evaluated to '" + value + "'");
    final android.widget.TextView textView = (android.widget.TextView)view;
    textView.setText(value);
  }

  private void textColorUpdate(final android.view.View view,
      Action action, final Scope scope) {
    final Integer value = evalToIntColor(this.textColorValue, null,
        scope);
    if (debug()) debug("textColorValue evaluated to " + value);
    // A null color fails with an AppError naming textColorValue, because setTextColor takes an int
    // and unboxing null would throw.
    if (value == null) throw new CommonNode.AppError("Color is null",
        "textColorValue");
    final android.widget.TextView textView = (android.widget.TextView)view;
    textView.setTextColor(value);
  }

  @Override
  public void setupView(final android.view.View view, final Scope scope) {
    super.setupView(view, scope);
    // Only onTextChanged runs the action, and the other two TextWatcher callbacks are left empty.
    if (this.onTextChange != null) ((android.widget.TextView)view).addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        // The event scope exposes the view twice, as _ThisView_ and as view, along with the new
        // text and the start, before and count values from the watcher.
        Scope eventScope = makeNewScope();
        eventScope.put("_ThisView_", view);
        eventScope.put("view", view);
        eventScope.put("text", s);
        eventScope.put("start", start);
        eventScope.put("before", before);
        eventScope.put("count", count);
        easy.execute(onTextChange, eventScope);
      }

    });
    if (this.onEditorAction != null)
      ((android.widget.TextView)view).setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(android.widget.TextView v, int actionId,
            KeyEvent event) {
          Scope eventScope = makeNewScope();
          eventScope.put("_ThisView_", view);
          eventScope.put("view", view);
          eventScope.put("actionId", actionId);
          eventScope.put("event", event);
          easy.execute(onEditorAction, eventScope);
          // The action's result decides whether the editor action counts as handled. A null result
          // gives true, so by default the event is consumed.
          return evalToBoolean(eventScope.result(), true, eventScope);
        }
      });
  }

  @Override
  protected void setupValues(final android.view.View view,
      final Scope scope) {
    super.setupValues(view, scope);
    // Each binding is registered only when its field is declared. valueSetup receives the action
    // together with an Updater through which the view is refreshed.
    if (this.textValue != null)
      valueSetup(view, this.textValue.get(), new Updater() {
        @Override
        public void update(final android.view.View view, Action action, Scope scope) {
          textUpdate(view, action, scope);
        }
        }, scope);
    if (this.textColorValue != null)
      valueSetup(view, this.textColorValue.get(), new Updater() {
        @Override
        public void update(final android.view.View view, Action action,
            Scope scope) {
          textColorUpdate(view, action, scope);
        }
      }, scope);
  }

  // Attributes
  public void populate_text(android.view.View view, Object value, Scope scope) {
    // Views that are not TextViews raise an AppError. A null value is passed on as null text, and
    // any other value is shown through toString.
    if (!(view instanceof android.widget.TextView))
      throw new CommonNode.AppError("Wrong view type: " + typeOf(view));
    ((android.widget.TextView)view).setText(value == null ? null : value.toString());
  }
  
}
