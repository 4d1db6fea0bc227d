/*
 * Builds, once and on demand, the array of Android permission names the app asks for. The array
 * starts with the custom strings. It then adds, for each BooleanValue field set to true, the
 * Manifest.permission constant whose name matches the field name. getList caches the array in
 * theList on the first call, so later changes to the fields or to custom are not seen.
 */
package com.norteren.app.app;

import android.Manifest;
import android.util.Log;

import com.norteren.app.AppObject;
import com.norteren.app.BooleanValue;
import com.norteren.app.List;
import com.norteren.app.StringValue;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Permissions extends AppObject {


  /**
   * Extra permission strings taken as they are; every element must be a StringValue or the cast in
   * makeList fails.
   */
  private List custom;
  /**
   * Each flag below is matched by name, not by position, so a field has an effect only when it is
   * spelled exactly like a Manifest.permission constant.
   */
  private BooleanValue REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
  private BooleanValue EXPAND_STATUS_BAR;
  private BooleanValue GET_ACCOUNTS;
  private BooleanValue WAKE_LOCK;
  private BooleanValue SET_WALLPAPER;
  private BooleanValue SET_WALLPAPER_HINTS;
  private BooleanValue CHANGE_WIFI_STATE;
  private BooleanValue CHANGE_WIFI_MULTICAST_STATE;
  private BooleanValue VIBRATE;
  private BooleanValue USE_FINGERPRINT;
  private BooleanValue KILL_BACKGROUND_PROCESSES;
  private BooleanValue READ_EXTERNAL_STORAGE;
  private BooleanValue BATTERY_STATS;
  private BooleanValue BODY_SENSORS;
  private BooleanValue READ_SYNC_STATS;
  private BooleanValue NFC_TRANSACTION_EVENT;
  private BooleanValue READ_SMS;
  private BooleanValue WRITE_CALENDAR;
  private BooleanValue READ_CALL_LOG;
  private BooleanValue READ_PHONE_STATE;
  private BooleanValue CALL_PHONE;
  private BooleanValue RECEIVE_SMS;
  private BooleanValue WRITE_CALL_LOG;
  private BooleanValue REORDER_TASKS;
  private BooleanValue BROADCAST_STICKY;
  private BooleanValue WRITE_CONTACTS;
  private BooleanValue FOREGROUND_SERVICE;
  private BooleanValue SEND_SMS;
  private BooleanValue INTERNET;
  private BooleanValue PROCESS_OUTGOING_CALLS;
  private BooleanValue READ_CALENDAR;
  private BooleanValue INSTALL_SHORTCUT;
  private BooleanValue GET_PACKAGE_SIZE;
  private BooleanValue RECEIVE_MMS;
  private BooleanValue RECORD_AUDIO;
  private BooleanValue CHANGE_NETWORK_STATE;
  private BooleanValue SET_ALARM;
  private BooleanValue READ_CONTACTS;
  private BooleanValue POST_NOTIFICATIONS;
  private BooleanValue ACCESS_WIFI_STATE;
  private BooleanValue READ_SYNC_SETTINGS;
  private BooleanValue ACCESS_FINE_LOCATION;
  private BooleanValue WRITE_SYNC_SETTINGS;
  private BooleanValue USE_BIOMETRIC;
  private BooleanValue BLUETOOTH_ADMIN;
  private BooleanValue DOWNLOAD_WITHOUT_NOTIFICATION;
  private BooleanValue CAMERA;
  private BooleanValue WRITE_EXTERNAL_STORAGE;
  private BooleanValue CHANGE_CONFIGURATION;
  private BooleanValue ACCESS_NETWORK_STATE;
  private BooleanValue ACCESS_COARSE_LOCATION;
  private BooleanValue MODIFY_AUDIO_SETTINGS;
  private BooleanValue SCHEDULE_EXACT_ALARM;
  private BooleanValue TRANSMIT_IR;
  private BooleanValue RECEIVE_BOOT_COMPLETED;
  private BooleanValue USE_SIP;
  private BooleanValue BLUETOOTH;
  private BooleanValue REQUEST_DELETE_PACKAGES;
  private BooleanValue PACKAGE_USAGE_STATS;
  private BooleanValue ANSWER_PHONE_CALLS;
  private BooleanValue NFC;

  /**
   * Cached result of makeList; null until the first getList call.
   */
  private String theList[];

  private void makeList() {
    int length, i;
    Object obj;
    // Only fields declared by the runtime class itself are returned, in an order the reflection
    // API does not fix, so the order of the non-custom entries can vary.
    Field allFields[] = getClass().getDeclaredFields();
    java.util.List<String> list = new ArrayList<>();
    if (custom != null) {
      length = custom.length();
      for (i = 0; i < length; i++) {
        obj = ((StringValue) custom.get(i)).toString();
        list.add((String) obj);
      }
    }
    try {
      // Each enabled boolean field is mapped to the Manifest.permission constant of the same name
      for (Field field : allFields)
        if (field.getType() == BooleanValue.class) {
          // A null field, or a flag set to false, adds nothing.
          obj = field.get(this);
          if (obj instanceof BooleanValue)
            if (((BooleanValue) obj).getBoolean()) {
              try {
                // Names absent from Manifest.permission on the running platform raise
                // NoSuchFieldException and are skipped without a log line.
                field = Manifest.permission.class.getDeclaredField(field.getName());
              } catch (NoSuchFieldException nsf) {
                continue;
              }
              // The constant is static, so it is read with a null receiver.
              obj = field.get(null).toString();
              list.add((String) obj);
              Log.i("Permissions", "added " + obj);
            }
        }
    } catch (IllegalAccessException ise) {
      // An access failure becomes an unchecked Error instead of yielding a partial list.
      throw new Error(ise);
    }
    // Example: two custom entries and three enabled, known flags give tot = 5, with the custom
    // ones first.
    int tot = list.size();
    theList = new String[tot];
    list.toArray(theList);
    for (String s : theList)
      Log.i("Permission", s);

    Log.i("Permissions", "total permissions: " + tot);

  }

  public String[] getList() {
    if (theList == null)
      makeList();
    return theList;
  }
}
