package com.norteren.app.activity;

/**
 * Base of the handlers that can sit in an Activity's features list and react to activity events.
 */
public abstract class EventHandler extends com.norteren.app.EventHandler implements ActivityFeature {
}
