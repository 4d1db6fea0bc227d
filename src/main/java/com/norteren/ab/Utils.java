/*
 * Static Android helpers: unwrapping a Context to its Activity, collecting views of one type from
 * a view tree, and converting between Bundles, Intents and JSON. jsonToIntent rebuilds an Intent
 * from the shape intentToJson writes and uses jsonObjectToBundle for extras, where an optional
 * extras_types object marks values that must become Uri parcelables. The two Bundle-to-JSON paths
 * differ: toJSON leaves out types it does not list and returns null on any error, while
 * bundleToJSONObject stores unknown values as their string form.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Follows getBaseContext through nested wrappers until it finds an Activity; an application
	 * context, or any chain that ends without an Activity, gives null.
	 */
	public static Activity toActivity(Context c) {
		while (true) {
			if (c instanceof Activity)
				break;
			else if (c instanceof ContextWrapper) {
				c = ((ContextWrapper) c).getBaseContext();
			} else
				break;
		}

		if (c instanceof Activity) {
			return (Activity) c;
		}

		return null;

	}

	/**
	 * Depth-first and pre-order: a view is tested before its children, so accum lists matches in
	 * tree order, and the root is included when it matches.
	 */
	public static void findViews(View v, Class ofType, List<View> accum) {
		if (ofType.isInstance(v)) {
			accum.add(v);
		}

		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			int nChildren = g.getChildCount();
			for (int i = 0; i < nChildren; i++) {
				View ch = g.getChildAt(i);
				findViews(ch, ofType, accum);
			}
		}

	}

	public static JSONObject toJSON(Bundle extras) {
		try {
			JSONObject obj = new JSONObject();
			Set<String> keys = extras.keySet();
			for (String key : keys) {
				Object val = extras.get(key);
				// Listed scalar types pass straight through; values of any type not handled by
				// these branches are left out of the result.
				if (val instanceof CharSequence
						|| val instanceof Integer || val instanceof Boolean
						|| val instanceof Float || val instanceof Double
						|| val instanceof  Byte
						|| val instanceof Character
						|| val instanceof Short				) {
					obj.put(key, val);
				} else if (val instanceof Bundle) {
					// Nested bundles recurse, so the JSON keeps the bundle's nesting.
					obj.put(key, toJSON((Bundle) val));
				} else if (val instanceof String[]) {
					String[] strings = (String[]) val;
					JSONArray array = new JSONArray();
					for (int i = 0; i < strings.length; i++) {
						array.put(i, strings[i]);
					}
					obj.put(key, array);
				} else if (val instanceof int[]) {
					int[] ints = (int[]) val;
					JSONArray array = new JSONArray();
					for (int i = 0; i < ints.length; i++) {
						array.put(i, ints[i]);
					}
					obj.put(key, array);
				}
			}
			return obj;
		} catch (Throwable e) {
			return null;
		}
	}

	/* --- toBundle */
	public static Bundle jsonObjectToBundle(JSONObject settings, JSONObject extrasTypes) throws JSONException {
		Bundle bundle = new Bundle();
		Iterator<String> it = settings.keys();
		while (it.hasNext()) {
			String key = it.next();
			Object valV = settings.get(key);
			String typeName = null;
			
			// A key named in extrasTypes must have the type "Uri"; any other type name stops the
			// conversion with an Error.
			if (extrasTypes != null && extrasTypes.has(key)) {
				typeName = extrasTypes.getString(key);
				if ("Uri".equals(typeName)) {
					bundle.putParcelable(key, Uri.parse(valV.toString()));
				} else {
					throw new Error("Unknown type: " + typeName + " for key "+key);
				}
			} else {
				// JSON null becomes a null String entry, so the key still exists in the bundle.
				if (valV == JSONObject.NULL)
					bundle.putString(key, null);
				else if (valV instanceof String){
					bundle.putString(key, (String) valV);
				}
				else if (valV instanceof Integer){
					// Parsed org.json numbers arrive as Integer, Long or Double, so {"n":5}
					// becomes an int extra and {"n":5.5} a double one.
					bundle.putInt(key, (Integer) valV);
				}
				else if (valV instanceof Long){
					bundle.putLong(key, (Long) valV);
				}
				else if (valV instanceof Float){
					bundle.putFloat(key, (Float) valV);
				}
				else if (valV instanceof Double){
					bundle.putDouble(key, (Double) valV);
				}
				else if (valV instanceof Boolean){
					bundle.putBoolean(key, (Boolean) valV);
				}
				else if (valV instanceof JSONArray) {
					// Each element is read with getString, which turns numbers and booleans into
					// text, so [1,2] becomes the string array {"1","2"}.
					JSONArray array = (JSONArray) valV;
					int length = array.length();
					String[] sa = new String[length];
					for (int i=0; i<length; i++) {
						sa[i] = array.getString(i);
					}
					bundle.putStringArray(key, sa);
				}
				else if (valV instanceof JSONObject) {
					// Nested objects become nested bundles, and because null is passed down, type
					// hints apply only at the top level.
					bundle.putBundle(key, jsonObjectToBundle((JSONObject) valV, null));
				} else {
					Log.w("jsonObjectToBundle", "Cannot convert value of type "+valV.getClass().getName());
				}
			}
		}
		return bundle;
	}

	/**
	 * Parses the text with no type hints; malformed JSON throws JSONException.
	 */
	public static Bundle jsonToBundle(String extras) throws JSONException {
		return jsonObjectToBundle(new JSONObject(extras), null);
	}
	
	/* --- toBundle end */

	/* --- fromBundle */

	public static JSONObject bundleToJSONObject(Bundle b) {
		try {
			// A null bundle gives null, and a null value inside it becomes JSON null.
			if (b == null)
				return null;
			JSONObject o = new JSONObject();
			Set<String> keys = b.keySet();
			for (String key : keys) {
				Object val = b.get(key);
				if (val == null) {
					o.put(key, JSONObject.NULL);
				} else if (val instanceof Integer) {
					o.put(key, (Integer) val);
				} else if (val instanceof Long) {
					o.put(key, (Long) val);
				} else if (val instanceof Boolean) {
					o.put(key, (Boolean) val);
				} else if (val instanceof Double) {
					o.put(key, (Double) val);
				} else if (val instanceof Float) {
					o.put(key, (Float) val);
				} else if (val instanceof String[]) {
					JSONArray array = new JSONArray();
					String[] strings = (String[]) val;
					for (int i = 0; i < strings.length; i++) {
						array.put(i, strings[i]);
					}
					o.put(key, array);
				} else {
					// default is to call toString
					o.put(key, val.toString());
				}
			}
			return o;
		} catch (JSONException e) {
			// JSON errors are rethrown as an unchecked Error, so callers need no checked-exception
			// handling.
			throw new Error(e);
		}
	}
	

	public static String intentToJson(Intent intent) {
		try {
			if (intent == null)
				return null;
			JSONObject o = new JSONObject();
			o.put("action", intent.getAction());
			Set<String> cats = intent.getCategories();
			if (cats != null) {
				// Categories are written as an object whose keys are the names, each with the
				// value true, e.g. {"android.intent.category.DEFAULT":true}.
				JSONObject catsO = new JSONObject();
				for (String c : cats) {
					catsO.put(c, true);
				}
				o.put("categories", catsO);
			}
			
			ComponentName component = intent.getComponent();
			if (component != null) {
				JSONObject cO = new JSONObject();
				cO.put("package", component.getPackageName());
				cO.put("class", component.getClassName());
				o.put("component", cO);
			}
			
			Uri data = intent.getData();
			if (data != null) o.put("data", data.toString());
			// Flags are always written, even when they are 0.
			o.put("flags", intent.getFlags());
			String pkg = intent.getPackage();
			if (pkg != null) o.put("package", pkg);
			
			String type = intent.getType();
			if (type != null) o.put("type", type);
			
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Extras go through bundleToJSONObject, so a Uri extra is written as plain text
				// and comes back as a String unless extras_types marks it.
				o.put("extras", bundleToJSONObject(extras));
			}
			
			return o.toString();
		} catch (JSONException e) {
			throw new Error(e);
		}
		
	}
	
	
	
	public static Intent jsonToIntent(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		Intent intent = new Intent();
		
		String action = o.optString("action", null);
		if (action != null) intent.setAction(action);
		
		// Categories are accepted either as an array of names or as the object form, in which case
		// the object's key names are used.
		JSONArray  catsO = o.optJSONArray("categories");
		// intentToJson writes the categories as an object keyed by name
		if (o.optJSONObject("categories") != null) catsO = o.getJSONObject("categories").names();
		if (catsO != null) {
			int nCats = catsO.length();
			for (int i=0; i<nCats; i++) {
				String cat = catsO.getString(i);
				if (cat != null) intent.addCategory(cat);
			}
		}
		
		String pkg = o.optString("package", null);
		if (pkg != null) intent.setPackage(pkg);

		JSONObject cO = o.optJSONObject("component");
		// A component object needs both package and class, otherwise getString throws
		// JSONException.
		if (cO != null) {
			String  cPkg = cO.getString("package");
			String cls = cO.getString("class");
			ComponentName cn = new ComponentName(cPkg, cls);
			intent.setComponent(cn);
		}
		
		
		String dataS = o.optString("data", null);
		String type = o.optString("type", null);
		// setData and setType each clear the other, so when both are present they must be set
		// together through setDataAndType.
		if (dataS != null && type != null) {
			intent.setDataAndType(Uri.parse(dataS), type);
		} else {
			if (dataS != null) intent.setData(Uri.parse(dataS));
			if (type != null) intent.setType(type);
		}
		
		// A value of 0 counts as absent and leaves the Intent's default flags in place.
		int flags = o.optInt("flags", 0);
		if (flags != 0) intent.setFlags(flags);
		
		String pkg2 = o.optString("package", null);
		if (pkg2 != null) intent.setPackage(pkg2);
		
		// extras_types sits next to extras at the top level; intentToJson never writes it, so it
		// appears only in JSON built elsewhere.
		JSONObject extrasO = o.optJSONObject("extras");
		if (extrasO != null) {
			JSONObject typesO = o.optJSONObject("extras_types");
			intent.putExtras(jsonObjectToBundle(extrasO, typesO));
		}		
		
		return intent;
	}
	
}
