/*
 * Lets a component, such as an activity, hand its Easy to the fragments it hosts.
 */
package com.norteren.ab.easy;

/**
 * Gives access to the Easy instance that hosts an Android component.
 */
public interface EasyInstanceSource {
	Easy getEasy();
}
