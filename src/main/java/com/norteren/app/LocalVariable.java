package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

/**
 * Puts a named variable into the scope, initialized with the value of "init"
 * or with null when no initializer is given.
 */
public class LocalVariable extends AppObject implements Action {

  private LazyField<StringValue> name;
  private LazyField<Action> init;
  
  @Override
  public Object execute(Scope scope) {
    // A name is required before anything is evaluated.
    if (name == null)
      throw new CommonNode.AppError("Missing name", "name");
    
    Object value;
    if (init != null) {
      value = executeIfAction(init, scope);
      
      if (debug())
        debug(String.valueOf(name.get()) + "=" + value);
    } else {
      value = null;
      
      if (debug())
        debug(String.valueOf(name.get()) + "=null (default value)");
    }
    
    // The variable is stored under its name, and its value is also the action result.
    scope.put(name.get().getString(), value);
    scope.putResult(value);

    return value;
  }
  
  /**
   * Requires name to be set.
   */
  public String getName() {
    return name.get().getString();
  }
}
