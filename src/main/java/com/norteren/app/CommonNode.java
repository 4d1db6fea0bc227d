/*
 * The base of every app-tree node. It holds the node's Easy, NodeManager and id, fills its fields
 * by reflection from image values, and turns field values into usable Java objects. NodeManager
 * calls init, then initField once per image field, then setup. Field and type-name lookups go
 * through two process-wide caches, each guarded by its own lock. The evalTo helpers share one
 * path: resolve a LazyField, take a provider's reference string, run an Action through
 * Easy.execute, convert the result, and fall back to the caller's default rather than throw.
 */
package com.norteren.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.norteren.ab.easy.AppRuntime;
import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.ExecutionStack;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.NodeManager;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * The root of every node of the app tree. A node is created by NodeManager with the no-argument
 * constructor, then init is called, then initField for each field of the image, then setup.
 */
public abstract class CommonNode {
	/**
	 * The package prefix used for node types whose first character is upper case; see
	 * typeToClassName.
	 */
	private static final String PACKAGE_PREFIX = "com.norteren.app.";

	/**
	 * Type name to class, filled by typeToClass.
	 */
	private static final HashMap<String, Class<?>> typeClasses = new HashMap<>();

	/**
	 * Per node class, its instance fields by name. A field of a subclass hides one of the same
	 * name in a superclass. CommonNode's own fields are not included.
	 */
	private static final HashMap<Class<?>, LinkedHashMap<String, Field>> classFields =
			new HashMap<>();

	/**
	 * Set from the node manager in init and set again by setup. Most helpers below dereference it,
	 * so they can only run after init.
	 */
	public Easy easy;
	private NodeManager nodeManager;
	/**
	 * The image object id; it is never changed after init.
	 */
	private int nodeId;

	/**
	 * Called before any field is set. The node is already registered under its id.
	 */
	public void init(NodeManager nodeManager, int id) {
		this.nodeManager = nodeManager;
		this.nodeId = id;
		// Set this early so that typeOf, used in initField messages, can already name node types
		// before setup runs.
		easy = nodeManager.easy;
	}

	/**
	 * Sets the field with exactly this Java name from an image value. An object reference goes into
	 * a LazyField when the field is one; otherwise the node is built at once and must fit the field
	 * type. A CommonNode[] (a list), a String or a boxed number or boolean is set directly; numbers
	 * are converted to the numeric type of the field. A String for a StringValue field is wrapped
	 * in a StringValue. A name with no field is logged and ignored.
	 */
	public void initField(String name, Object value) {
		// The lookup goes through the per-class cache, so a subclass field hides a superclass
		// field of the same name. CommonNode's own fields can never be set from the image.
		Field f = getField(getClass(), name);
		if (f == null) {
			Log.w("CommonNode", "No field '" + name + "' in " + typeOf(this) + " #" + nodeId
					+ ", value ignored");
			return;
		}
		Class<?> type = f.getType();
		try {
			// A reference to another image object. For a LazyField field, building the node waits
			// until the first get. Any other field gets the node from the node manager now.
			if (value instanceof AppRuntime.ObjectRef) {
				AppRuntime.ObjectRef ref = (AppRuntime.ObjectRef)value;
				if (LazyField.class.isAssignableFrom(type)) {
					f.set(this, new LazyField<>(getNodeManager(), ref));
					return;
				}
				CommonNode node = getNodeManager().getNode(ref);
				// A null node is stored as it is; a node whose class does not fit the field type
				// is rejected with the field name.
				if (node != null && !type.isInstance(node))
					throw new AppError("The field of type " + type.getName() + " cannot hold "
							+ typeOf(node) + " #" + node.getNodeId(), name);
				f.set(this, node);
			} else if (value == null) {
				// Primitive fields keep their default value.
				if (!type.isPrimitive())
					f.set(this, null);
			} else {
				// Field.set only unboxes and widens. A value it cannot take raises
				// IllegalArgumentException, which is turned into an AppError naming the field.
				f.set(this, convertFieldValue(value, type));
			}
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new AppError(e, name);
		}
	}

	/**
	 * Converts an image number to the field's numeric type before Field.set, which would otherwise
	 * refuse a Double for an int field. For example, 2.7 for an int field becomes 2, because
	 * intValue truncates. A number for a field of any other type, such as Object, passes
	 * unchanged, as do all non-number values except a String for a StringValue field.
	 */
	private static Object convertFieldValue(Object value, Class<?> type) {
		if (value instanceof Number) {
			Number n = (Number)value;
			if (type == int.class || type == Integer.class)
				return n.intValue();
			if (type == long.class || type == Long.class)
				return n.longValue();
			if (type == double.class || type == Double.class)
				return n.doubleValue();
			if (type == float.class || type == Float.class)
				return n.floatValue();
			if (type == short.class || type == Short.class)
				return n.shortValue();
			if (type == byte.class || type == Byte.class)
				return n.byteValue();
		} else if (value instanceof String && type == StringValue.class) {
			return StringValue.create((String)value);
		}
		return value;
	}

	/**
	 * Runs once, after all fields are set. Subclasses call super.setup first.
	 */
	public void setup(Easy easy) {
		// Overwrites the Easy that init took from the node manager.
		this.easy = easy;
	}

	/**
	 * Lifecycle hook after setup; does nothing here.
	 */
	public void postInit() {
	}

	/**
	 * The object id in the app image. Generated resources are named after it, e.g. "_gen42".
	 */
	public int getNodeId() {
		return nodeId;
	}

	/**
	 * The node id, used to build generated resource names.
	 */
	public int getIntId() {
		return nodeId;
	}

	public NodeManager getNodeManager() {
		return nodeManager;
	}

	/**
	 * Inverse of Easy.getRealClassName: "Sequence" is com.norteren.app.Sequence and
	 * "ForEach.Item" is com.norteren.app.for_each.Item. Every segment but the last is a package,
	 * written in PascalCase. A name starting with a lower-case letter is taken as a fully qualified
	 * class name.
	 */
	public static Class<?> typeToClass(String type) throws ClassNotFoundException {
		// The empty check keeps charAt(0) in typeToClassName from failing.
		if (type == null || type.length() == 0)
			throw new ClassNotFoundException("Empty node type");
		// The lock is not held during Class.forName, so two threads may both resolve the same
		// type. The later put stores the same Class object again.
		synchronized (typeClasses) {
			Class<?> c = typeClasses.get(type);
			if (c != null)
				return c;
		}
		// Passing true initialises the class, so its static initialisers run now rather than at
		// first use.
		Class<?> c = Class.forName(typeToClassName(type), true, CommonNode.class.getClassLoader());
		synchronized (typeClasses) {
			typeClasses.put(type, c);
		}
		return c;
	}

	/**
	 * Worked example: "ForEach.Item" splits into "ForEach" and "Item". In "ForEach" the leading F
	 * becomes "f" and the inner E becomes "_e", giving "for_each". The result is
	 * com.norteren.app.for_each.Item. A one-segment "Sequence" only gets the prefix.
	 */
	private static String typeToClassName(String type) {
		if (Character.isLowerCase(type.charAt(0)))
			return type;
		String[] parts = type.split("\\.");
		StringBuilder sb = new StringBuilder(PACKAGE_PREFIX);
		for (int i = 0; i < parts.length - 1; i++) {
			String segment = parts[i];
			for (int k = 0; k < segment.length(); k++) {
				char ch = segment.charAt(k);
				if (Character.isUpperCase(ch)) {
					if (k > 0)
						sb.append('_');
					ch = Character.toLowerCase(ch);
				}
				sb.append(ch);
			}
			sb.append('.');
		}
		// The last segment is the class name and keeps its case.
		sb.append(parts[parts.length - 1]);
		return sb.toString();
	}

	/**
	 * Builds the field map once per class under the cache lock and shares it from then on. Maps
	 * are never changed after being stored, which getFields relies on when it hands out a
	 * read-only view.
	 */
	private static LinkedHashMap<String, Field> fieldsOf(Class<?> c) {
		synchronized (classFields) {
			LinkedHashMap<String, Field> fields = classFields.get(c);
			if (fields == null) {
				fields = new LinkedHashMap<>();
				// The walk starts at the class itself and goes upward, so the first field seen for
				// a name is the most derived one and wins. The loop stops before CommonNode.
				for (Class<?> k = c; k != null && k != CommonNode.class && k != Object.class;
						k = k.getSuperclass()) {
					for (Field f: k.getDeclaredFields()) {
						// Static fields are left out, as are synthetic ones such as an inner
						// class's reference to its outer instance.
						if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
							continue;
						if (fields.containsKey(f.getName()))
							continue;
						// setAccessible lets initField read and set private fields declared in
						// subclasses.
						f.setAccessible(true);
						fields.put(f.getName(), f);
					}
				}
				classFields.put(c, fields);
			}
			return fields;
		}
	}

	/**
	 * The instance field with that name in c or a superclass below CommonNode, made accessible,
	 * or null.
	 */
	public static Field getField(Class<?> c, String name) {
		return fieldsOf(c).get(name);
	}

	/**
	 * All instance fields of this node's class and its superclasses below CommonNode, made
	 * accessible.
	 */
	public Collection<Field> getFields() {
		return Collections.unmodifiableCollection(fieldsOf(getClass()).values());
	}

	/**
	 * Node type and id, e.g. "ForEach.Item #42", for traces and console messages.
	 */
	public String getTraceText() {
		return typeOf(this) + " #" + getNodeId();
	}

	/**
	 * A readable type name for messages: "null", "undefined", the node type for nodes, "JS " and
	 * the class name for script objects, otherwise the Java class name.
	 */
	public static String typeOf(Object o) {
		if (o == null)
			return "null";
		if (!isDefined(o))
			return "undefined";
		if (o instanceof CommonNode) {
			CommonNode node = (CommonNode)o;
			// Without an Easy, as before init, the Java class name is given instead of the node
			// type.
			if (node.easy != null)
				return node.easy.getRealClassName(node);
			return o.getClass().getName();
		}
		if (o instanceof Wrapper)
			return typeOf(((Wrapper)o).unwrap());
		if (o instanceof Scriptable)
			return "JS " + ((Scriptable)o).getClassName();
		Class<?> c = o.getClass();
		// java.lang types are shortened, so a Double gives "Double".
		if (c.getName().startsWith("java.lang."))
			return c.getSimpleName();
		return c.getName();
	}

	/**
	 * False for undefined and for Scriptable.NOT_FOUND, which Scope.get returns for an absent
	 * name. null counts as defined.
	 */
	public static boolean isDefined(Object o) {
		return !Undefined.isUndefined(o) && o != Scriptable.NOT_FOUND;
	}

	public static boolean isNull(Object o) {
		return o == null;
	}

	/**
	 * A fresh scope under the global one.
	 */
	public Scope makeNewScope() {
		return new Scope(easy);
	}

	/**
	 * A child scope that looks names up through parent.
	 */
	public Scope makeNewScope(Scope parent) {
		return new Scope(easy, parent);
	}

	/**
	 * Runs the action in the scope under an execution stack entry named after this node and the
	 * label. The result is returned and also stays in the scope. A null action returns the
	 * scope's current result.
	 */
	public Object executeBoxed(final String label, Action action, Scope scope) {
		if (action == null)
			return scope.result();
		ExecutionStack stack = easy.getStack();
		// The entry is pushed before running, so the execution stack names this node and label for
		// as long as the action runs.
		stack.push(null, scope, new Object() {
			@Override
			public String toString() {
				// Built only when a trace is printed. A failing getTraceText override must not
				// hide the error being reported.
				String text;
				try {
					text = getTraceText();
				} catch (RuntimeException e) {
					text = typeOf(CommonNode.this) + " #" + getNodeId();
				}
				return text + ": " + label;
			}
		});
		try {
			return easy.execute(action, scope);
		} finally {
			// The entry is popped in finally, so a throw from the action, a ReturnException
			// included, leaves the stack as it was.
			stack.pop();
		}
	}

	/**
	 * A LazyField is resolved first. An Action is run in the scope and its result returned; any
	 * other value, nodes that are not actions included, is returned as it is.
	 */
	public Object executeIfAction(Object value, Scope scope) {
		// Resolving the LazyField first means that a deferred Action node is still run.
		if (value instanceof LazyField)
			value = ((LazyField<?>)value).get();
		if (value instanceof Action)
			return easy.execute((Action)value, scope);
		return value;
	}

	/**
	 * As executeIfAction(value, scope). With toJava true the result is made a plain Java value:
	 * wrapped Java objects are unwrapped and script strings become java.lang.String.
	 */
	public Object executeIfAction(Object value, Scope scope, boolean toJava) {
		Object result = executeIfAction(value, scope);
		if (toJava)
			result = toJava(result);
		return result;
	}

	/**
	 * A script string, such as a concatenation result, is a CharSequence but not a String. Making
	 * it a String lets the String checks in the evalTo helpers match it.
	 */
	private static Object toJava(Object o) {
		if (o instanceof Wrapper)
			o = ((Wrapper)o).unwrap();
		if (o instanceof CharSequence && !(o instanceof String))
			o = o.toString();
		return o;
	}

	private static boolean isMissing(Object o) {
		return o == null || !isDefined(o);
	}

	/**
	 * def when the value is null or undefined; otherwise its string form, numbers as in
	 * JavaScript ("3", not "3.0").
	 */
	public String evalToString(Object value, String def, Scope scope) {
		// For example, a result of Double 3.0 is not a String, so Context.toString gives "3". An
		// empty string is returned as it is and is not replaced by def.
		Object r = executeIfAction(value, scope, true);
		if (isMissing(r))
			return def;
		if (r instanceof String)
			return (String)r;
		try {
			return Context.toString(r);
		} catch (Throwable t) {
			return r.toString();
		}
	}

	/**
	 * The Boolean result, or def when there is none or it is not a boolean.
	 */
	public Boolean evalToBoolean(Object value, Boolean def, Scope scope) {
		// Only a real Boolean counts, so the string "true" or the number 1 gives def.
		Object r = executeIfAction(value, scope, true);
		if (r instanceof Boolean)
			return (Boolean)r;
		return def;
	}

	/**
	 * An integral number, or a string holding one, within the int range; otherwise def.
	 */
	public Integer evalToInteger(Object value, Integer def, Scope scope) {
		// For example, 3000000000 converts to a Long but lies outside the int range, so def is
		// returned rather than a wrapped-around int.
		Long l = toLong(executeIfAction(value, scope, true));
		if (l == null || l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
			return def;
		return l.intValue();
	}

	/**
	 * An integral number, or a string holding one; otherwise def.
	 */
	public Long evalToLong(Object value, Long def, Scope scope) {
		Long l = toLong(executeIfAction(value, scope, true));
		return l != null ? l : def;
	}

	/**
	 * A number, or a string holding one; otherwise def.
	 */
	public Double evalToDouble(Object value, Double def, Scope scope) {
		// Strings are trimmed first, so " 2.5 " gives 2.5. parseDouble also accepts forms such as
		// "1e3" and "NaN".
		Object r = executeIfAction(value, scope, true);
		if (r instanceof Number)
			return ((Number)r).doubleValue();
		if (r instanceof String) {
			try {
				return Double.parseDouble(((String)r).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	/**
	 * Whole-number boxes convert exactly; other numbers and numeric strings must hold an integral
	 * value. For example, Double 4.0 gives 4 and 4.5 gives null. The string "12" parses directly,
	 * and "12.0" fails parseLong but parses as a double and gives 12. Any other type gives null.
	 */
	private static Long toLong(Object r) {
		if (r instanceof Integer || r instanceof Long || r instanceof Short || r instanceof Byte)
			return ((Number)r).longValue();
		if (r instanceof Number)
			return integralToLong(((Number)r).doubleValue());
		if (r instanceof String) {
			String s = ((String)r).trim();
			try {
				return Long.parseLong(s);
			} catch (NumberFormatException e) {
			}
			try {
				return integralToLong(Double.parseDouble(s));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static Long integralToLong(double d) {
		// NaN, infinities and any fraction fail this test, since rint returns the nearest whole
		// number.
		if (Double.isNaN(d) || Double.isInfinite(d) || d != Math.rint(d)
				|| d < Long.MIN_VALUE || d > Long.MAX_VALUE)
			return null;
		return (long)d;
	}

	/**
	 * A colour as an ARGB int. Accepts Color nodes, colour resource references ("@color/x",
	 * nodes that provide one, or a resource id through a reference), numbers and colour strings
	 * ("#RRGGBB", "#AARRGGBB", names Android knows). def when there is no colour.
	 */
	public Integer evalToIntColor(Object value, Integer def, Scope scope) {
		if (value instanceof LazyField)
			value = ((LazyField<?>)value).get();
		// Checked first so that a Color node is asked for its colour directly.
		if (value instanceof Color)
			return ((Color)value).getIntColor(scope);
		Object r = evalReference(value, scope);
		// This also covers an Action whose result is a Color node.
		if (r instanceof Color)
			return ((Color)r).getIntColor(scope);
		if (isMissing(r))
			return def;
		// Casting the long to int keeps the low 32 bits. So 4278190335 (0xFF0000FF, opaque blue)
		// becomes the int -16776961, which has the same ARGB bits.
		if (r instanceof Number)
			return (int)((Number)r).longValue();
		if (r instanceof String) {
			String s = ((String)r).trim();
			// A reference or theme attribute is looked up as a colour resource; an unknown name or
			// a missing resource gives def.
			if (s.startsWith("@") || s.startsWith("?")) {
				int id = refToId(s, "color");
				if (id == 0)
					return def;
				try {
					return ContextCompat.getColor(easy.context, id);
				} catch (Resources.NotFoundException e) {
					return def;
				}
			}
			try {
				// parseColor throws IllegalArgumentException for text it does not know, such as
				// "#12345", which has neither 6 nor 8 hex digits.
				return android.graphics.Color.parseColor(s);
			} catch (IllegalArgumentException e) {
				return def;
			}
		}
		return def;
	}

	/**
	 * A resource reference string that Easy.getIntRef resolves, such as "@drawable/icon". Nodes
	 * that provide a reference give it without being run; a string is returned as it is; a number
	 * is a resource id and gives the full resource name. def for anything else.
	 */
	public String evalToResourceReference(Object value, String def, Scope scope) {
		Object r = evalReference(value, scope);
		if (isMissing(r))
			return def;
		if (r instanceof String)
			return (String)r;
		if (r instanceof Number) {
			int id = ((Number)r).intValue();
			// Id 0 means no resource, so it gives def without a lookup.
			if (id == 0)
				return def;
			try {
				// getResourceName gives the package:type/name form.
				return easy.resources.getResourceName(id);
			} catch (Resources.NotFoundException e) {
				return def;
			}
		}
		return def;
	}

	/**
	 * Resolves a LazyField; a view node or another reference provider gives its reference string;
	 * anything else is evaluated to a plain Java value.
	 */
	private Object evalReference(Object value, Scope scope) {
		if (value instanceof LazyField)
			value = ((LazyField<?>)value).get();
		// A provider is asked for its reference before it could be run, so a layout element or
		// reference node gives its reference string even if it is also an Action.
		Object r = reference(value);
		if (r != null)
			return r;
		r = executeIfAction(value, scope, true);
		// The run result is checked again, so an action that yields a provider node also gives
		// that node's reference.
		Object ref = reference(r);
		return ref != null ? ref : r;
	}

	private static String reference(Object o) {
		if (o instanceof LayoutElement)
			return ((LayoutElement)o).getReference();
		if (o instanceof ResourceReferenceProvider)
			return ((ResourceReferenceProvider)o).getReference();
		return null;
	}

	/**
	 * Resource id for a reference such as "@drawable/x", "@+id/x" or a plain name of the given
	 * type. A theme attribute "?attr/x" is resolved against the current theme. 0 when not found.
	 */
	private int refToId(String ref, String type) {
		if (ref == null || ref.length() == 0 || ref.equals("@null"))
			return 0;
		// "@+id/x" declares an id in XML; here it is looked up like "@id/x".
		if (ref.startsWith("@+"))
			ref = "@" + ref.substring(2);
		if (ref.startsWith("?")) {
			// For example, "?attr/colorPrimary" becomes "attr/colorPrimary". That name is looked
			// up as an attr resource and then resolved through the current theme with references
			// followed.
			String attrName = ref.substring(1);
			int attr = easy.getIntRef(attrName, "attr");
			if (attr == 0)
				return 0;
			TypedValue tv = new TypedValue();
			if (!easy.context.getTheme().resolveAttribute(attr, tv, true))
				return 0;
			// The id of the resource that the attribute resolves to.
			return tv.resourceId;
		}
		return easy.getIntRef(ref, type);
	}

	/**
	 * A view of the current activity. Accepts a View, a view id, an id name or reference such as
	 * "@id/save", and view nodes or id references. null when there is no such view.
	 */
	public android.view.View evalToView(Object value, Scope scope) {
		Object r = evalReference(value, scope);
		if (r instanceof android.view.View)
			return (android.view.View)r;
		int id = 0;
		if (r instanceof Number)
			id = ((Number)r).intValue();
		else if (r instanceof String)
			id = refToId((String)r, "id");
		// Only the current activity's view tree is searched; an Easy with no activity always gets
		// null.
		if (id == 0 || easy.activity == null)
			return null;
		return easy.activity.findViewById(id);
	}

	/**
	 * Accepts a Drawable, a Bitmap, a resource id, a drawable reference or a node that provides
	 * one. null when nothing is found.
	 */
	public android.graphics.drawable.Drawable evalToDrawable(Object value, Scope scope) {
		return toDrawable(evalReference(value, scope));
	}

	private android.graphics.drawable.Drawable toDrawable(Object r) {
		if (r instanceof android.graphics.drawable.Drawable)
			return (android.graphics.drawable.Drawable)r;
		// The Bitmap is wrapped together with the app resources, so it is given their display
		// density.
		if (r instanceof Bitmap)
			return new BitmapDrawable(easy.resources, (Bitmap)r);
		int id = 0;
		if (r instanceof Number)
			id = ((Number)r).intValue();
		else if (r instanceof String)
			id = refToId((String)r, "drawable");
		if (id == 0)
			return null;
		try {
			return ContextCompat.getDrawable(easy.context, id);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/**
	 * Accepts what evalToDrawable accepts (drawables are drawn into a bitmap), encoded image bytes
	 * and an absolute file path. null when nothing is found.
	 */
	public Bitmap evalToBitmap(Object value, Scope scope) {
		Object r = evalReference(value, scope);
		if (r instanceof Bitmap)
			return (Bitmap)r;
		if (r instanceof byte[]) {
			byte[] bytes = (byte[])r;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		// Only strings starting with "/" are read as files. Other strings go on to be treated as
		// drawable references.
		if (r instanceof String && ((String)r).startsWith("/"))
			return BitmapFactory.decodeFile((String)r);
		android.graphics.drawable.Drawable d = toDrawable(r);
		if (d == null)
			return null;
		// A BitmapDrawable's own bitmap is returned without copying.
		if (d instanceof BitmapDrawable && ((BitmapDrawable)d).getBitmap() != null)
			return ((BitmapDrawable)d).getBitmap();
		// Drawables with no intrinsic size, such as a ColorDrawable, report -1, and the max turns
		// them into a 1x1 bitmap.
		int w = Math.max(d.getIntrinsicWidth(), 1);
		int h = Math.max(d.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, w, h);
		d.draw(canvas);
		return bitmap;
	}

	/**
	 * An androidx Fragment. A Fragment subclass (e.g. from Fragment.Reference), a class name, or a
	 * Fragment feature (its name is the class name) gives a new instance; a name without a dot
	 * is in the app package. null for a value of another type or an unknown class.
	 */
	public androidx.fragment.app.Fragment evalToFragment(Object value, Scope scope) {
		Object r = executeIfAction(value, scope, true);
		if (r instanceof androidx.fragment.app.Fragment)
			return (androidx.fragment.app.Fragment)r;
		Class<?> c = null;
		String className = null;
		// A Class value is used directly. A Fragment feature and a string only give a class name,
		// which is loaded below.
		if (r instanceof Class)
			c = (Class<?>)r;
		else if (r instanceof Fragment)
			className = ((Fragment)r).getName();
		else if (r instanceof String)
			className = (String)r;
		if (c == null && className != null && className.length() > 0) {
			// A bare name such as "Settings" is prefixed with the application package name and a
			// dot.
			if (!className.contains("."))
				className = easy.context.getPackageName() + "." + className;
			try {
				c = Class.forName(className);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
		// A class that exists but is not an androidx Fragment also gives null.
		if (c == null || !androidx.fragment.app.Fragment.class.isAssignableFrom(c))
			return null;
		try {
			// The class needs a no-argument constructor; a missing or failing one is reported as
			// an AppError from this node.
			return (androidx.fragment.app.Fragment)c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new AppError(e);
		}
	}

	/**
	 * The value when it is an instance of type, else null. A script object is adapted to an
	 * interface type where Rhino can (e.g. a function for a single-method listener).
	 */
	public <T> T evalToType(Object value, Class<T> type, Scope scope) {
		return toType(executeIfAction(value, scope, true), type);
	}

	/**
	 * As evalToType, but a value of another type, or none, throws AppError.
	 */
	public <T> T evalToTypeOrThrow(Object value, Class<T> type, Scope scope) {
		Object r = executeIfAction(value, scope, true);
		T result = toType(r, type);
		if (result == null)
			throw new AppError("Expected " + type.getName() + ", got " + typeOf(r));
		return result;
	}

	private static <T> T toType(Object r, Class<T> type) {
		if (type.isInstance(r))
			return type.cast(r);
		// Only interface types are tried, where Rhino can build a Java proxy around a script
		// function or object. A failed conversion gives null.
		if (r instanceof Scriptable && type.isInterface() && isDefined(r)) {
			try {
				Object j = Context.jsToJava(r, type);
				if (type.isInstance(j))
					return type.cast(j);
			} catch (Throwable t) {
				// No adapter for this object; treated as a wrong type.
			}
		}
		return null;
	}

	/**
	 * Throws AppError unless an activity hosts this Easy.
	 */
	public void ensureInActivity() {
		if (easy.activity == null)
			throw new AppError("This can only be used in an activity");
	}

	/**
	 * An error raised by this node. getObject is the node, getField the node field the error is
	 * about (or null), getDetail the description. getMessage carries the detail, the field and
	 * the node.
	 */
	public class AppError extends RuntimeException {
		/**
		 * This is an inner class, not a static one, so each error holds the node that raised it,
		 * and getObject returns that node.
		 */
		private final String field;
		private final String detail;

		public AppError(String detail) {
			this(detail, (String)null);
		}

		public AppError(String detail, String field) {
			super(detail);
			this.detail = detail;
			this.field = field;
		}

		public AppError(Throwable cause) {
			this(cause, null);
		}

		public AppError(Throwable cause, String field) {
			// For a wrapped cause, the detail is the cause's toString, which is its class name and
			// message.
			super(String.valueOf(cause), cause);
			this.detail = String.valueOf(cause);
			this.field = field;
		}

		public Object getObject() {
			return CommonNode.this;
		}

		public String getField() {
			return field;
		}

		public String getDetail() {
			return detail;
		}

		@Override
		public String getMessage() {
			// For example, detail "Expected java.lang.Runnable, got null" with field onClick, in a
			// Sequence node with id 42, gives "Expected java.lang.Runnable, got null (field
			// onClick) in Sequence #42".
			StringBuilder sb = new StringBuilder(String.valueOf(detail));
			if (field != null)
				sb.append(" (field ").append(field).append(")");
			sb.append(" in ").append(typeOf(CommonNode.this)).append(" #").append(nodeId);
			return sb.toString();
		}
	}
}
