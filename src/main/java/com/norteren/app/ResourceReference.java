/*
 * Wraps a resource reference string. The raw string serves as the reference, the attribute value
 * and toString, and getName extracts the part after the slash. Executed as an action, it resolves
 * the string to an integer id and makes that the scope result.
 */
package com.norteren.app;

import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;

public class ResourceReference extends AppObject implements ResourceReferenceProvider, AttributeSource, Action {

  public String getType() {
	return null;  
  }
  public String getName() {
    return getName(ref.getString());
  }
  public static String getName(String refString) {
	if(refString == null || refString.equals("@null")) return null;
    var slash = refString.indexOf('/');
    return slash > 0 ? refString.substring(slash + 1) : null;
  }

  private StringValue ref;

  @Override
  public String toString() {
    return ref.getString();
  }

  @Override
  public String getReference() {
    return ref.getString();
  }

  @Override
  public String getAttributeValue() {
    return ref.getString();
  }

  public int getIntRef() {
    // getType returns null in this class, so the lookup gets no type qualifier unless a subclass
    // overrides getType.
    return easy.getIntRef(ref.getString(), getType());
  }
  
  public void setRef(String str) {
	ref = StringValue.create(str);
  }

  @Override
  public Object execute(Scope scope) {
    scope.putResult(getIntRef());
    return scope.result();
  }

}
