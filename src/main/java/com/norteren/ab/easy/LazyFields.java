/*
 * Declares an empty interface that classes implement as a type tag.
 */
package com.norteren.ab.easy;

public interface LazyFields {
    // marker interface, declares no members
}
