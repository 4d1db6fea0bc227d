package com.norteren.app;

import com.norteren.ab.easy.LazyField;

/**
 * Activity whose implementation is given by a Java class.
 */
public class JavaActivity extends BaseActivity {

  /**
   * Names the Java class that implements this activity.
   */
  private LazyField<StringValue> javaClass;

}
