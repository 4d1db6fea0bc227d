/*
 * Filters the list's elements by runtime type and passes each match, in list order, to a
 * caller-supplied visitor.
 */
package com.norteren.app.app;

import com.norteren.app.CommonNode;
import com.norteren.app.List;

public class Features extends List {

  public <T> void visitForType(Class<? extends T> type, FeatureVisitor<T> visitor) {
    CommonNode obj;
    int length = length();
    for (int i = 0; i < length; i++) {
      obj = get(i);
      // Elements must be non-null, since getClass is called on each one.
      if (type.isAssignableFrom(obj.getClass()))
        visitor.visit((T) obj);
    }
  }

  public static interface FeatureVisitor<T> {
    public void visit(T object);
  }
}
