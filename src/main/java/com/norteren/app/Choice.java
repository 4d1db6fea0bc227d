/*
 * Holds one chosen value as a string and returns it as text and as an attribute value.
 */
package com.norteren.app;

/**
 * A base class for choices
 *
 */
public abstract class Choice extends AppObject implements AttributeSource {

  private String value_;
  
  public String toString() {
    return value_;
  }

    public String getAttributeValue() {
        return value_;
    }

}
