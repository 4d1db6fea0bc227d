package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

/**
 * This class represents Key-Value pair kind of object by two {@link Action} instances.
 */
public class KeyValue extends AppObject {
  
  private LazyField<Action> key;
  private LazyField<Action> value;

  /**
   * @return key as string
   */
  public String getKey(Scope scope) {
    String str = evalToString(key, null, scope);
    // A key that evaluates to null is rejected, so keys are always strings.
    if (str == null)
      throw new CommonNode.AppError("Invalid value for key, must evaluate to String", "key");
    // The key also becomes the scope result, as the value does in getValue.
    scope.putResult(str);
    return str;
  }

  public Object getValue(Scope scope) {
    Object obj = executeIfAction(this.value, scope);
    scope.putResult(obj);
    return obj;
  }
}
