/*
 * Configures an Android spinner after the base setup. It installs an adapter built from the
 * declared adapter and, when onItemSelected is declared, runs that action on each selection.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.spinner.Adapter;

public class Spinner extends AbsSpinner {
  private LazyField<Adapter> adapter;
  private LazyField<Action> onItemSelected;

  @Override
  public void setupView(final android.view.View view, final Scope scope) {
    super.setupView(view, scope);
    final android.widget.Spinner spinner = (android.widget.Spinner)view;
    // With no adapter declared, the view keeps whatever adapter it already has.
    if (adapter != null) {
      Adapter adapter_ = adapter.get();
      android.widget.SpinnerAdapter spinnerAdapter = adapter_.create(scope);
      spinner.setAdapter(spinnerAdapter);
    }
    if (onItemSelected != null)
      spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(android.widget.AdapterView<?> parent,
            android.view.View view, int position, long id) {
          // Each selection gets a child of the setup scope holding the selected item, the spinner
          // as parent and the position as pos.
          Scope newScope = makeNewScope(scope);
          newScope.put("item", spinner.getAdapter().getItem(position));
          newScope.put("parent", spinner);
          newScope.put("pos", position);
          executeBoxed("onItemSelected", onItemSelected.get(), newScope);
        }

        // Clearing the selection runs no action.
        @Override
        public void onNothingSelected(android.widget.AdapterView<?> parent) {
        }
        
      });
    
  }
}
