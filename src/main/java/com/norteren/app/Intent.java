/*
 * Turns a set of lazily evaluated fields into an android.content.Intent. Each field is evaluated
 * against the given scope and applied only when it is set and yields a value. Action and category
 * are expanded from short forms to full names, and data and type are combined. The component is
 * then resolved from a class and package name, and flags and extras are applied last. execute
 * stores the built intent as the scope result and returns it.
 */
package com.norteren.app;

import android.net.Uri;
import android.os.Bundle;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.intent.Extras;
import com.norteren.app.intent.Flags;

/**
 * This class holds information about an intent, for example its action, category,
 * data and type, and builds an {@link android.content.Intent} from it.
 * 
 * The method {@link #execute(Scope)} puts the built intent into the scope result.
 */
public class Intent extends AppObject implements Action {

  private LazyField<Action> action;
  private LazyField<Action> category;
  private LazyField<Action> data;
  private LazyField<Action> type;
  private LazyField<Extras> extras;
  private LazyField<Action> className;
  private LazyField<Action> packageName;
  private LazyField<Action> flags; // number or com.norteren.app.intent.Flags

  public android.content.Intent getIntent(Scope scope) {
    android.content.Intent intent = new android.content.Intent();

    if (action != null) {
      String actionValue = evalToString(this.action, null, scope);
      if (actionValue != null) {
        // The position of the first dot selects the form. A leading dot (p == 0) is prefixed with
        // the app's package name, so ".OPEN" becomes "<package>.OPEN". No dot means a short
        // Android name, and a dot anywhere else leaves the value as given.
        int p = actionValue.indexOf('.');

        if (p == 0) {
          actionValue = easy.context.getPackageName() + actionValue;
        } else if (p < 0) {
          if (actionValue.startsWith("ACTION_")) {
            // convert ACTION_xxx to the value of android.content.Intent.ACTION_xxx
            try {
              // Reflection reads the public constant of that name. If no such field exists, the
              // seven-character "ACTION_" prefix is stripped and the standard prefix added, so
              // "ACTION_FOO" becomes "android.intent.action.FOO".
              actionValue = (String) android.content.Intent.class.getField(actionValue).get(null);
            } catch (Throwable th) {
              actionValue = "android.intent.action." + actionValue.substring(7);
            }
          } else {
            // A bare name such as "VIEW" gets the standard action prefix.
            actionValue = "android.intent.action." + actionValue;
          }
        }

        if (debug())
          debug("action=" + actionValue);

        intent.setAction(actionValue);
      }
    }

    if (category != null) {
      String value = evalToString(this.category, null, scope);
      if (value != null) {
        // This is the same expansion as for the action; "CATEGORY_" is nine characters, which is
        // why substring(9) is used below.
        int p = value.indexOf('.');

        if (p == 0) {
          value = easy.context.getPackageName() + value;
        } else if (p < 0) {
          if (value.startsWith("CATEGORY_")) {
            // convert CATEGORY_xxx to the value of android.content.Intent.CATEGORY_xxx
            try {
              value = (String) android.content.Intent.class.getField(value).get(null);
            } catch (Throwable th) {
              value = "android.intent.category." + value.substring(9);
            }
          } else {
            value = "android.intent.category." + value;
          }
        }

        if (debug())
          debug("category=" + value);

        intent.addCategory(value);
      }
    }

    String typeStr = null;
    Object dataObject = null;

    if (data != null) {
      dataObject = executeIfAction(data, scope);
      // A data value that is neither a Uri nor null is turned into its string form and then parsed
      // as a Uri below.
      if (!(dataObject instanceof Uri) && (dataObject != null))
        dataObject = dataObject.toString();
    }

    if (dataObject instanceof String) {
      dataObject = Uri.parse(dataObject.toString());
    }

    if (type != null)
      typeStr = evalToString(type, null, scope);

    // setDataAndType is used when both are present, because in the Android API setData and setType
    // each clear the other.
    if ((dataObject instanceof Uri) && (typeStr != null)) {
      intent.setDataAndType((Uri) dataObject, typeStr);
    } else if (dataObject instanceof Uri) {
      intent.setData((Uri) dataObject);
    } else if (typeStr != null) {
      intent.setType(typeStr);
    }

    String className = null;

    if (this.className != null) {
      className = evalToString(this.className, null, scope);
    }

    String packageName = null;

    if (this.packageName != null) {
      packageName = evalToString(this.packageName, null, scope);
    }

    // The literal "own" stands for this app's package name.
    if ("own".equals(packageName)) {
      packageName = easy.context.getPackageName();
    }

    // A class name without a dot is qualified by the package, so "Main" with no package name
    // becomes "<app package>.Main".
    if (className != null) {
      if (packageName == null) {
        packageName = easy.context.getPackageName();
      }

      if (className.indexOf('.') < 0) {
        // must be in the same package
        intent.setClassName(packageName, packageName + "." + className);
      } else {
        intent.setClassName(packageName, className);
      }
    }

    // setPackage is used only when no class is given, since setClassName already fixes the
    // component's package.
    if ((packageName != null) && (className == null)) {
      intent.setPackage(packageName);
    }

    if (this.flags != null) {
      Object obj = executeIfAction(this.flags, scope);
      int flags;

      if (obj instanceof Flags) {
        flags = ((Flags) obj).getFlags(scope);
      } else if (obj instanceof Number) {
        flags = ((Number) obj).intValue();
      } else {
        throw new CommonNode.AppError("Wrong type for flags: " + obj, "flags");
      }

      // A value of zero leaves the intent's flags untouched.
      if (flags != 0)
        intent.setFlags(flags);
    }

    if (extras != null) {
      Object ex = executeIfAction(extras, scope);
      // Extras may be an Extras node that fills the intent itself, or a ready Bundle. Null is
      // ignored, and any other type raises an AppError.
      if (ex instanceof Extras) {
        ((Extras) ex).fillExtras(intent, scope);
      } else if (ex instanceof Bundle) {
        intent.putExtras((Bundle) ex);
      } else if (ex != null) {
        throw new CommonNode.AppError("Wrong type: " + ex.getClass().getName(), "extras");
      }
    }

    if (debug()) {
      debug("action=" + intent.getAction() + "\n" + "toUri=" + intent.toUri(android.content.Intent.URI_INTENT_SCHEME));
    }

    return intent;
  }

  @Override
  public Object execute(Scope scope) {
    scope.putResult(getIntent(scope));

    return scope.result();
  }

}
