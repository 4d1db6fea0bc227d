package com.norteren.app;

import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;

public class Color extends AppObject implements Action,DirectColorSource, ResourceReferenceProvider {

  private int color_;
  
  /**
   * Converts the hex string to the integer color.
   * @param  hex color e.g. "#1A00FF"
   * @param opacity a value from 0 to 1
   */
  public static int toIntColor(String hex, double opacity) {
    // Opacity 0 to 1 maps to alpha 0 to 255 in the top byte. For example, "#1A00FF" at 0.5 gives
    // alpha 128, so 0x801A00FF. The hex should be six digits, because alpha is ORed in.
    int a = (int)Math.round(255*opacity);
    int rgb= Integer.parseInt(hex.startsWith("#")? hex.substring(1) : hex, 16);
    return rgb |  (a<<24);
 }

  public Integer getIntColor(Scope scp) {
        return color_;
    }
    
    public String getReference() {
        return "@color/"+getResourceName();
    }
    
    public String getResourceName() {
        return "_gen"+getIntId();
    }

  public Object execute (Scope scp) {
    scp.putResult(color_);
    return scp.result();
  }
 
  public String getAttributeValue() {
      return getReference();
  }       
}
