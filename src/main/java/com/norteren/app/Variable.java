/*
 * Defines a named global variable whose value lives in the global scope under a hidden key and is
 * exposed to scripts as a property backed by getter and setter methods. setup computes the initial
 * value, can delete or restore a persisted copy, and subscribes to storage changes. Each setValue
 * call re-wires observation of Observable values, may persist the value, runs onChange and
 * notifies observers. When an observed value changes in place, objectChanged runs onChange and
 * persists it again.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Observable;
import com.norteren.ab.easy.Observer;
import com.norteren.ab.easy.Persistable;
import com.norteren.ab.easy.Scope;
import com.norteren.app.activity.ActivityFeature;

import java.util.HashSet;
import java.util.Iterator;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Variable extends AppObject
  implements Observer, ActivityFeature {
  // The name of the variable.
  private StringValue name;
  // The action that supplies the initial value for the variable.
  private Action init;
  private BooleanValue persist;
  private LazyField<Action> onChange;
  private BooleanValue removePersistedValue;
  // Set while this variable writes to storage, so the change notice of its own write is ignored.
  private boolean persisting;
  /**
   * The name is concatenated through its toString, so a variable named count gets the key
   * _var_count.
   */
  private String hiddenName() {
    return "_var_" + name;
  }
  private String hiddenSelfName() {
    return hiddenSelfName(name.getString());
  }
  /**
   * This is static, so the key can be built from a plain name without a Variable instance.
   */
  public static String hiddenSelfName(String name) {
    return "_Variable_" + name;
  }
  private Object restoreValue(Object def) {
    Object result = null;
    Object savedValue = easy.storage.getJava(name.getString());
    // If the stored value is a string and the default is Persistable, the string is loaded into
    // the default, which is then returned. Any other stored value replaces the default outright.
    if (savedValue instanceof String && def instanceof Persistable) {
      ((Persistable)def).restoreFromString((String) savedValue);
      result = def;
    } else
      result = savedValue;
    if (debug()) debug("Restored persisted value, name=" + name);
    return result;
  }
  @Override
  public void setup(Easy easy) {
    super.setup(easy);

    Object initialValue = null;
    // init runs before the persisted copy is checked, so a Persistable initial value can receive
    // the restored string.
    if (init != null) {
      Scope scope = makeNewScope();
      initialValue = executeIfAction(init, scope);
    }
    
    // Deleting happens before the restore, so when the removal flag is true the restore finds
    // nothing and the init value stays.
    if (removePersistedValue != null) {
      Scope scope = makeNewScope();
      if (evalToBoolean(removePersistedValue, false, scope)) {
        easy.storage.delete(name.getString());
      }
    }

    if (persist != null && persist.getBoolean()) {
      if (easy.storage.has(name.getString()))
        initialValue = restoreValue(initialValue);
      else if (debug()) debug("No persisted value for name=" + name);
      // Observing a restored or initial Observable lets its in-place changes reach objectChanged.
      if (initialValue instanceof Observable) {
        ((Observable)initialValue).observe(this,
          makeNewScope());
      }
            
      easy.storage.observe(name.getString(),
        new Observer() {
        
          @Override
          public void objectChanged(Object source) {
            // Notices caused by persistValue's own write are skipped. Any other storage change is
            // read back into the current value and set without persisting, so it is not written
            // back.
            if (persisting)
              return;
            Object def = getValue();
            Object value = restoreValue(def);
            setValue(value, false);
          }
        });
    }
    
    Scope scope = easy.getGlobal();
    // The Variable object is stored under _Variable_ plus the name, next to its value under _var_
    // plus the name.
    scope.put(hiddenSelfName(), this);

    scope.put(hiddenName(), initialValue);
    if (debug()) debug("name=" + name + ", initial value=" 
      + initialValue);

    // Expose the variable as a script property backed by getter/setter
    ScriptableObject globalsScriptable = (ScriptableObject)scope.toScriptable();

    Class<?> dc = getClass();
    try {
      // The script-visible property is bound to getter and setter found by reflection. Their
      // signatures must match these lookups, or setup fails with an AppError.
      globalsScriptable.defineProperty(name.getString(),
          this, dc.getMethod("getter", Scriptable.class),
          dc.getMethod("setter", Scriptable.class, Object.class), 0);
    } catch (Throwable e) {
      throw new CommonNode.AppError("Internal error: " + e.toString());
    }
  }
  public Object getter(Scriptable scriptable) {
    return getValue();
  }
  public void setter(Scriptable scriptable, Object newValue) {
    setValue(newValue);
  }
  public Object getValue() {
    Object value = easy.getGlobal().get(hiddenName());
    if (debug()) debug("get value, name=" + name + ", value=" + value);
    return value;
  }
  public void setValue(Object newValue) {
    setValue(newValue, true);
  }
  /**
   * The old value is unobserved before the new one is stored and observed, so a replaced
   * Observable no longer triggers this variable.
   */
  public void setValue(Object newValue, boolean persistChange) {
    Scope globalScope = easy.getGlobal();
    Object oldValue = globalScope.get(hiddenName());

    if (oldValue instanceof Observable)
      ((Observable)oldValue).unobserve(this, makeNewScope());

    globalScope.put(hiddenName(), newValue);

    if (newValue instanceof Observable) {
      ((Observable)newValue).observe(this, makeNewScope());
    }

    if (debug()) debug("set value, name=" + name + ", value=" 
      + newValue + ", old value=" + oldValue);

    // persistChange is false for values that came from storage, so those values are not stored
    // again.
    if (persistChange && persist != null && persist.getBoolean())
      persistValue();
    // onChange runs before observers are notified, and both run even when the new value equals the
    // old one.
    executeOnChange(); 
    notifyObservers();
  }

  @Override
  protected boolean needToObserveChildren() {
    return true;
  }

  @Override
  protected boolean needToSaveObservers() {
    return true;
  }
  
  @Override
  public Iterator<Observable> getObservableChildren() {
    HashSet<Observable> result = new HashSet<Observable>();
    Object value = easy.getGlobal().get(hiddenName());
    // A NativeJavaObject wrapper is unwrapped so an Observable inside it is still reported. The
    // set holds at most one child.
    if (value instanceof NativeJavaObject) {
      value = ((NativeJavaObject)value).unwrap();
    }
    if (value instanceof Observable)
      result.add(((Observable)value));
    return result.iterator();
  }

  private void persistValue() {
    Object value = easy.getGlobal().get(hiddenName());
    if (value instanceof Persistable) {
      value = ((Persistable)value).persistToString();
    }
    // The flag is set around the write so the storage observer from setup ignores the notice this
    // write raises.
    persisting = true;
    easy.storage.set(name.getString(), value);
    persisting = false;
    if (debug()) debug("Persisted " + name + ", value=" + value);
  }
  
  @Override
  public void objectChanged(Object source) {
    // The observed value changed in place, so onChange runs and the value is persisted again, but
    // observers are not notified here.
    executeOnChange();
    if (persist != null && persist.getBoolean())
      persistValue();
  }
  private void executeOnChange() {
    if (onChange != null) {
      if (debug()) debug("Executing onChange");
      Scope scope = makeNewScope();
      // Each onChange run gets a fresh scope where the current value is available as value.
      scope.put("value", getValue());
      executeBoxed("onChange", onChange.get(), scope);
    } else {
      if (debug()) debug("No onChange action");
    }
  }
  
}
