/*
 * A plain data node for one message of a messaging notification: text, sender name and timestamp,
 * all kept as untyped objects.
 */
package com.norteren.app;

/**
 * One message of a MessagingNotificationStyle. Not an action, so that the style gets the node
 * itself back from executeIfAction.
 */
public class NotificationMessage extends AppObject {

  public Object text; // String
  public Object sender; // String   Display name of the sender
  public Object time; // Long   Time in milliseconds
}
