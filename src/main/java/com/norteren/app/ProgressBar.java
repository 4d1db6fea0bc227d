/*
 * Adds progress binding to a view node. When progressValue is declared, setupValues registers it
 * through valueSetup with an updater that re-evaluates it and writes it into the Android progress
 * bar.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.progress_bar.Type;

public class ProgressBar extends View {

  private LazyField<Action> progressValue;
  private LazyField<Type> type;

  @Override
  protected void setupValues(android.view.View view, Scope scope) {
    super.setupValues(view, scope);
    if (progressValue != null) {
      valueSetup(view, progressValue.get(), new View.Updater() {
        @Override
        public void update(android.view.View view, Action value, Scope scope) {
          // The lazy field itself is passed rather than the value argument, and evalToInteger
          // resolves it.
          populate_progress(view, progressValue, scope);
        }
      }, scope);
    }
  }

  public void populate_progress(android.view.View view, Object progressValue, Scope scope) {
    // Falls back to 0 when no integer results; the view must be an android.widget.ProgressBar or
    // the cast throws.
    var value = evalToInteger(progressValue, 0, scope);
    ((android.widget.ProgressBar) view).setProgress(value);

    if (debug())
      debug("progress set to " + value);
  }

}
