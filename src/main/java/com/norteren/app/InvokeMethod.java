/*
 * Declares an action that only holds fields; executing it always throws an AppError, whatever the
 * scope holds.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * Unsupported action; executing it always throws an error.
 */
public class InvokeMethod extends AppObject implements Action {
  
  private StringValue method;
  private StringValue feature;
  private List parameters;
  private Action onReturn;

  @Override
  public Object execute(Scope scope) {
    throw new CommonNode.AppError("InvokeMethod is no longer supported.");
  }

}
