/*
 * Holds an array of child nodes and offers index access, an early-stopping visitor, and the set of
 * children that are observable.
 */
package com.norteren.app;

import com.norteren.ab.easy.Observable;

import java.util.HashSet;
import java.util.Iterator;

import org.mozilla.javascript.NativeJavaObject;

/**
 * List of child nodes.
 */
public class List extends ParentNode {

  private CommonNode[] list_;
  
  private String elementType_;
  
  public interface ListItemVisitor {
    /**
     * @return true to stop visiting the remaining items
     */
    boolean visit(Object item, int index, List list);
  }
  
  /**
   * Stops as soon as the visitor returns true; an empty list visits nothing.
   */
  public void visitItems(ListItemVisitor visitor) {
    for (int i = 0; i < list_.length; i++) {
      if (visitor.visit(list_[i], i, this))
        break;
    }
  }
  
  public int size() {
    return list_.length;
  }

  public int length() {
    return list_.length;
  }

  public CommonNode get(int i) {
    return list_[i];
  }

  public Iterator<Observable> getObservableChildren() {
    HashSet<Observable> set = new HashSet<>();
    for (int i = 0; i < list_.length; i++) {
      Object obj = list_[i];

      // Children wrapped by Rhino are unwrapped first, so the wrapped Java object is the one
      // tested.
      if (obj instanceof NativeJavaObject)
        obj = ((NativeJavaObject) obj).unwrap();

      if (obj instanceof Observable) {
        set.add((Observable) obj);
      }
    }
    // The HashSet drops duplicates, and its iteration order is not the list order.
    return set.iterator();
  }
}
