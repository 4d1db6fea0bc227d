/*
 * Builds a notification MessagingStyle from evaluated fields: the user's display name, an optional
 * conversation title and the messages.
 */
package com.norteren.app;

import androidx.core.app.NotificationCompat;

import com.norteren.ab.easy.Scope;

import org.mozilla.javascript.NativeArray;

public class MessagingNotificationStyle extends NotificationStyle {

  public Object messages; // NotificationMessage or array
  public Object userName; // String   Display name of the current user
  public Object title; // String

  @Override
  public NotificationCompat.Style getStyle(Scope scope) {
    
    String userName = evalToString(this.userName, null, scope);

    NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(userName);

    String title = evalToString(this.title, null, scope);
    // The title is set only when it evaluates to non-null.
    if (title != null)
       style.setConversationTitle(title);
    
    // A single NotificationMessage is added using empty text and sender and time zero as the
    // evaluation defaults.
    Object messages = executeIfAction(this.messages, scope);

    if (messages instanceof NotificationMessage) {
      NotificationMessage message = (NotificationMessage)messages;

      String text = evalToString(message.text, "", scope);

      String sender = evalToString(message.sender, "", scope);
      long time = evalToLong(message.time, 0L, scope);

      style.addMessage(text, time, sender);
    } else if (messages instanceof NativeArray) {
      NativeArray array = (NativeArray)messages;
    }

    return style;
  }
}
