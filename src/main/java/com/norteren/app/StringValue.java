/*
 * Wraps a single string as a primitive value. It serves as an attribute value, as a script result
 * and as its own text form.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

public class StringValue
  extends PrimitiveValue
  implements StringAttributeSource {
  private String value_;

  public String getString() {
    return value_;
  }
  @Override
  public String getAttributeValue() {
    return value_;
  }
  @Override
  public Object execute(Scope scope) {
    scope.putResult(value_);
    return scope.result();
  }
  @Override
  public String toString() {
    return value_;
  }
  public boolean isEmpty() {
    return value_.length() == 0;
  }
  /**
   * The factory stores the given string as is, with no check, so null is kept as null.
   */
  public static StringValue create(String value) {
    StringValue instance = new StringValue();
    instance.value_ = value;
    return instance;
  }
}
