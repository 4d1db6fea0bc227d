/*
 * Base for script-driven nodes. It provides optional debug output, an observer registry,
 * observation of child nodes and per-node LiveData. Observer sets are kept in the global scope
 * under a name built from this object's hash code. observe and unobserve store the observer when
 * needToSaveObservers allows it, and pass it to every observable child when needToObserveChildren
 * allows it. Observable children are found by reflection over the fields.
 */
package com.norteren.app;

import androidx.lifecycle.MutableLiveData;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Observable;
import com.norteren.ab.easy.Observer;
import com.norteren.ab.easy.Scope;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.mozilla.javascript.NativeJavaObject;

public abstract class AppObject extends ParentNode implements Observable {
	private Debug debug;
	private String mldKey;

	public final boolean debug() {
		return debug != null;
	}

	protected String getObserversName() {
		// For a hash code of 42, the name is "_observers_42".
		return "_observers_" + hashCode();
	}

	/**
	 * With putIfAbsent false, a missing set gives null. With true, an empty HashSet is created,
	 * stored in the global scope and returned.
	 */
	protected Set<Observer> getObservers(boolean putIfAbsent) {
		String name = getObserversName();
		Scope scope = easy.getGlobal();
		if (!scope.has(name)) {
			if (!putIfAbsent)
				return null;
			Set<Observer> observers = new HashSet<>();
			scope.put(name, observers);
			return observers;
		}
		return (Set<Observer>)scope.get(name);
	}

	protected void saveObserver(Observer o) {
		Set<Observer> observers = getObservers(true);
		observers.add(o);
	}

	protected void removeObserver(Observer o) {
		Set<Observer> observers = getObservers(false);
		if (observers == null)
			return;
		observers.remove(o);
	}

	protected void observeChildren(Observer o, Scope scope) {
		Iterator<Observable> iter = getObservableChildren();
		if (iter == null)
			return;
		while (iter.hasNext()) {
			Observable child = iter.next();
			if (debug())
				debug("Observing child " + child + ", observer " + o);
			child.observe(o, scope);
		}
	}

	protected void unobserveChildren(Observer o, Scope scope) {
		Iterator<Observable> iter = getObservableChildren();
		if (iter == null)
			return;
		while (iter.hasNext()) {
			Observable child = iter.next();
			child.unobserve(o, scope);
		}
	}

	public void observe(Observer o, Scope scope) {
		if (debug())
			debug("Adding an observer");
		// The base class returns false here, so observers are recorded, and notifyObservers
		// reaches them, only in subclasses that override needToSaveObservers.
		if (needToSaveObservers())
			saveObserver(o);
		if (needToObserveChildren())
			observeChildren(o, scope);
	}

	public void unobserve(Observer o, Scope scope) {
		if (debug())
			debug("Removing an observer");
		if (needToSaveObservers())
			removeObserver(o);
		if (needToObserveChildren())
			unobserveChildren(o, scope);
	}

	public Iterator<Observable> getObservableChildren() {
		HashSet<Observable> children = new HashSet<>();
		Collection<Field> fields = getFields();
		if (fields == null) {
			if (debug())
				debug("No observable children because there are no fields.");
			return children.iterator();
		}
		for (Field f: fields) {
			String name = f.getName();
			// Fields starting with "_" and the debug field are never treated as children.
			if (name.startsWith("_") || name.equals("debug"))
				continue;
			try {
				Object value = f.get(this);
				// A NativeJavaObject is unwrapped before the LazyField check, so a wrapped
				// LazyField is also resolved. Calling get() forces the lazy value to load.
				if (value instanceof NativeJavaObject)
					value = ((NativeJavaObject)value).unwrap();
				if (value instanceof LazyField)
					value = ((LazyField)value).get();
				if (value instanceof Observable)
					children.add((Observable)value);
			} catch (IllegalAccessException e) {
				// Reflection failures are rethrown as an Error rather than skipped.
				throw new Error(e);
			}
		}
		if (debug())
			debug("observable fields: " + children.size());
		return children.iterator();
	}

	public void notifyObservers() {
		// Does nothing if no observer set was ever created.
		Set<Observer> observers = getObservers(false);
		if (observers == null)
			return;
		for (Observer o: observers)
			o.objectChanged(this);
		if (debug())
			debug("Notified " + observers.size() + " observers");
	}

	public void debug(String s, Object... args) {
		if (debug != null)
			debug.outArray(this, s, args);
	}

	protected Debug getDebug() {
		return debug;
	}

	@SuppressWarnings("unchecked")
	public <T> MutableLiveData<T> getMLD() {
		// Without a view model, each call returns a new LiveData that is not shared. Otherwise the
		// data is cached under "id-" plus the node id, for example "id-7". It is created on first
		// request so that later calls share it.
		if (easy.viewModel == null)
			return new MutableLiveData<>();
		if (mldKey == null)
			mldKey = "id-" + getNodeId();
		MutableLiveData<T> result = (MutableLiveData<T>)easy.viewModel.getData(mldKey);
		if (result == null) {
			result = new MutableLiveData<>();
			easy.viewModel.setData(mldKey, result);
		}
		return result;
	}

	protected boolean needToSaveObservers() {
		return false;
	}

	protected boolean needToObserveChildren() {
		return true;
	}
}
