/*
 * Declares a one-method factory whose createInstance yields a value of type T.
 */
package com.norteren.ab.easy;

public interface InstanceCreator <T>  {
    public T createInstance();
}
