/*
 * Resolves a configured string to a URL, which becomes the scope result.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class URL extends AppObject implements Action {
  private LazyField<StringValue> url;
 
  @Override
  public String toString() {
	return url == null ? "null" : url.get().toString();
  }
	
  @Override
  public Object execute(Scope scope) {
	scope.putResult(getUrl());
	return scope.result();
  }
  
  public String getUrl() {
    String url = this.url.get().getString();
    if (url.contains(":")) return url;
    else if (url.startsWith("/")) return "file://" + url;
    else return "file:///assets/" + url;
  }

  
}
