/*
 * Wires a seek bar's three listener callbacks to optional actions. After the parent setup, one
 * listener is installed if any action is declared. Each callback runs its action boxed in a fresh
 * scope that holds the Android widget as view and this node as easyView.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class SeekBar extends AbsSeekBar {

  private LazyField<Action> onChange;
  private LazyField<Action> onStartTrackingTouch;
  private LazyField<Action> onStopTrackingTouch;

  @Override
  public void setupView(android.view.View view, Scope scope) {
    super.setupView(view, scope);
    var seekBar = (android.widget.SeekBar) view;
    // With no action declared no listener is set here; when one is set, it replaces any listener
    // already on the widget.
    if (onChange != null || onStartTrackingTouch != null || onStopTrackingTouch != null) {
      seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
          if (onChange != null) {
            var scope = makeNewScope();
            scope.put("view", seekBar);
            // Only onChange gets progress and fromUser, the latter true only for user-driven
            // changes, so scripts can skip programmatic updates.
            scope.put("progress", progress);
            scope.put("fromUser", fromUser);
            scope.put("easyView", SeekBar.this);
            executeBoxed("SeekBar.onChange", onChange.get(), scope);
          }
        }

        @Override
        public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
          // The start and stop callbacks carry no progress value, so their actions read it from
          // the view if needed.
          if (onStartTrackingTouch != null) {
            var scope = makeNewScope();
            scope.put("view", seekBar);
            scope.put("easyView", SeekBar.this);
            executeBoxed("SeekBar.onStartTrackingTouch", onStartTrackingTouch.get(), scope);
          }
        }

        @Override
        public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
          if (onStopTrackingTouch != null) {
            var scope = makeNewScope();
            scope.put("view", seekBar);
            scope.put("easyView", SeekBar.this);
            executeBoxed("SeekBar.onStopTrackingTouch", onStopTrackingTouch.get(), scope);
          }
        }
      });
    }
  }
}
