/*
 * Binds JSON-described instructions to views under a root view, where each instruction names a
 * selector, an event and an action. The constructors resolve the hosting Activity and, when it is
 * a JSActivityProvider, its JSActivity. addInstruction parses an Instruction, whose Selector
 * collects matching views once; for each view an EventHandler subclass found by reflection
 * installs an Android listener. When that listener fires, the handler packs view details and event
 * values into a JSONObject and passes it to the instruction's Action, such as Action_fireEvent,
 * which forwards it through the JSActivity. Selection runs only at setup, so views added to the
 * tree later are not bound.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventMonitor {

    private final View rootView;

    private final Context context;
    private final Activity activity;
    /**
     * Null when the host activity does not provide a JSActivity; Action_fireEvent calls through
     * it, so fire-event actions need such an activity.
     */
    private final JSActivity act;

    public EventMonitor(View rootView) {
        this.rootView = rootView;
        context = rootView.getContext();
        activity = Utils.toActivity(context);

        if (activity instanceof JSActivityProvider) {
            act = (JSActivity) (((JSActivityProvider) activity)
                    .getJSActivity());
        } else {
            act = null;
        }
    }

    /**
     * Field initializers run before this body, so the instructions list declared further down
     * already exists when the optional "instructions" array is applied here.
     */
    public EventMonitor(View rootView, JSONObject data) throws JSONException {
        this.rootView = rootView;
        context = rootView.getContext();
        activity = Utils.toActivity(context);

        if (activity instanceof JSActivityProvider) {
            act = (JSActivity) ((JSActivityProvider) activity).getJSActivity();
        } else {
            act = null;
        }

        JSONArray instructions = data.optJSONArray("instructions");
        if (instructions != null) {
            addInstructions(instructions);
        }
    }

    /**
     * Parsing errors from the Instruction constructor propagate before anything is stored; setup
     * runs only after the instruction has been added to the list.
     */
    public void addInstruction(JSONObject data) throws JSONException {
        Log.i("EventMonitor", "Adding an instruction: " + data.toString());

        Instruction ins = new Instruction(data);
        instructions.add(ins);
        ins.setup();
    }

    /**
     * Instructions are applied in array order, so a failure part way leaves the earlier ones
     * bound.
     */
    public void addInstructions(JSONArray data) throws JSONException {
        for (int i = 0, L = data.length(); i < L; i++) {
            addInstruction(data.getJSONObject(i));
        }
    }

    final private ArrayList<Instruction> instructions = new ArrayList<Instruction>();

    /**
     * One parsed rule. consume is tri-state: null lets the action's return value decide what
     * boolean listeners return, otherwise that value is forced.
     */
    class Instruction {
        final Selector selector;
        final String eventName;
        final Action action;
        final Boolean consume;

        public Instruction(JSONObject data) throws JSONException {
            selector = new Selector(data.getJSONObject("selector"));
            eventName = data.getString("event");

            if (data.has("consume")) {
                consume = data.getBoolean("consume");
            } else {
                consume = null;
            }

            action = create(data.getJSONObject("action"));
        }

        // Action classes are looked up by name: EventMonitor$Action_<type>
        Action create(JSONObject data) throws JSONException {
            String actionType = data.getString("type");
            // For {"type":"fireEvent"} this builds com.norteren.ab.EventMonitor$Action_fireEvent;
            // an unknown type becomes an Error rather than a JSONException.
            String actionClassName = EventMonitor.class.getName() + "$Action_"
                    + actionType;
            Class<?> actionClass;
            try {
                actionClass = Class.forName(actionClassName);
            } catch (ClassNotFoundException e) {
                throw new Error("Invalid action type: " + actionType);
            }

            Action action;
            try {
                // newInstance needs a no-argument constructor, which the static nested Action
                // subclasses get by default; that is why monitor and data are assigned afterwards
                // instead of passed in.
                action = (Action) (actionClass.newInstance());
            } catch (IllegalAccessException e) {
                throw new Error(e);
            } catch (InstantiationException e) {
                throw new Error(e);
            }

            action.data = data;
            action.monitor = EventMonitor.this;

            return action;
        }

        void setup() {
            Log.i("EventMonitor", "Instruction setup, event=" + eventName);
            HashSet<View> set = new HashSet<View>();
            // Level 0 means no id anchor has been found yet, so the walk starts by treating the
            // root as a candidate.
            selector.selectFrom(rootView, set, 0);
            Log.i("EventMonitor", "Instruction setup, event=" + eventName
                    + ", set size=" + set.size());

            if (set.size() == 0) {
                return;
            }

            // Each distinct view gets one handler; the HashSet drops a view reached more than
            // once.
            for (View view : set) {
                setupEvent(view);
            }
        }

        // Event handler classes are looked up by name: EventMonitor$Event_<event>
        void setupEvent(View view) {
            String eventClassName = EventMonitor.class.getName() + "$Event_"
                    + eventName;
            Class<?> eventClass;
            try {
                eventClass = Class.forName(eventClassName);
            } catch (ClassNotFoundException e) {
                throw new Error("Invalid eventName: " + eventName);
            }

            try {
                // A fresh handler per view, all sharing this instruction and therefore its single
                // Action object.
                EventHandler event = (EventHandler) (eventClass.newInstance());
                event.monitor = EventMonitor.this;
                event.instr = this;
                event.setup(view);
            } catch (IllegalAccessException e) {
                throw new Error(e);
            } catch (InstantiationException e) {
                throw new Error(e);
            }
        }
    }

    /**
     * retVal is what returnBoolean consults when consume is unset; Action_fireEvent does not set
     * it, so for that action it stays null.
     */
    abstract static class Action {
        EventMonitor monitor;
        JSONObject data;

        abstract void execute(Object... args);

        Object retVal;

        Object getReturnValue() {
            return retVal;
        }
    }

    abstract static class EventHandler {
        EventMonitor monitor;
        Instruction instr;

        /**
         * Example: a view whose id resource is named send and whose tag is the Integer 5 gives
         * viewId "send" and viewTag "5"; an id with no resource entry stores the number instead,
         * and NO_ID adds no viewId at all.
         */
        void setParams(JSONObject params, View view) {
            try {
                params.put("viewClass", view.getClass().getName());
            } catch (JSONException e) {
            }
            int viewId = view.getId();
            if (viewId != View.NO_ID) {
                try {
                    String viewId_s = monitor.context.getResources()
                            .getResourceEntryName(viewId);
                    try {
                        params.put("viewId", viewId_s);
                    } catch (JSONException e) {
                    }
                } catch (Resources.NotFoundException e) {
                    try {
                        params.put("viewId", viewId);
                    } catch (JSONException e1) {
                    }
                }
            }
            Object tag = view.getTag();
            if (tag != null) {
                try {
                    params.put("viewTag", tag.toString());
                } catch (JSONException e) {
                }
            }
        }

        abstract void setup(View view);

        /**
         * Precedence is the explicit consume flag, then a Boolean returned by the action, else
         * false. Only the editor-action and long-click listeners use it, since only they return a
         * boolean.
         */
        boolean returnBoolean() {
            if (instr.consume != null)
                return instr.consume;

            Object retVal = instr.action.getReturnValue();
            if (retVal != null && (retVal instanceof Boolean))
                return (Boolean) retVal;

            return false;
        }

        /**
         * Wraps JSONObject.put and drops its JSONException, which it throws for a null key or a
         * non-finite number.
         */
        void put(JSONObject obj, String key, Object value) {
            try {
                obj.put(key, value);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * An id marks an anchor, and tag and instanceOf then filter views; self and descendants decide
     * whether the anchor and which of its descendants are collected.
     */
    class Selector {

        String idName;
        int id;
        Class<?> instanceOf;
        String tag;
        boolean self;

        public static final int DESCENDANTS_NONE = 0;
        public static final int DESCENDANTS_IMMEDIATE = 1;
        public static final int DESCENDANTS_ALL = 2;

        int descendants;

        public Selector(JSONObject data) throws JSONException {
            if (data.has("id")) {
                idName = data.getString("id");
                // getIdentifier returns 0 for an unknown name, so a missing id fails construction
                // with an Error.
                id = context.getResources().getIdentifier(idName, "id",
                        context.getPackageName());
                if (id <= 0)
                    throw new Error("id not found for name: " + idName);
                Log.i("EventMonitor", "id found for name: " + idName);
            }

            self = data.optBoolean("self", true);

            // An unrecognised value leaves descendants at its default 0, which behaves like
            // "none".
            String descendants_s = data.optString("descendants", "none");
            if ("none".equals(descendants_s)) {
                descendants = DESCENDANTS_NONE;
            } else if ("immediate".equals(descendants_s)) {
                descendants = DESCENDANTS_IMMEDIATE;
            } else if ("all".equals(descendants_s)) {
                descendants = DESCENDANTS_ALL;
            }

            String instanceOf_ = data.optString("instanceOf", null);
            if (instanceOf_ != null) {
                try {
                    // An unknown class name leaves instanceOf null, which removes that criterion
                    // rather than matching nothing.
                    instanceOf = Class.forName(instanceOf_);
                } catch (ClassNotFoundException e) {
                }
            }
            tag = data.optString("tag", null);
        }

        void selectFromChildren(View view, Set<View> set, int level) {
            if (!(view instanceof ViewGroup))
                return;

            ViewGroup g = (ViewGroup) view;
            int count = g.getChildCount();
            for (int i = 0; i < count; i++) {
                selectFrom(g.getChildAt(i), set, level);
            }
        }

        /**
         * Level 0 means still searching for the anchor; levels 1 and up count depth below it.
         */
        void selectFrom(View view, Set<View> set, int level) {
            // With no usable criterion nothing is collected and the walk stops at the root.
            if (id <= 0 && tag == null && instanceOf == null) {
                Log.i("EventMonitor", "empty selector");
                return;
            }

            // Tag and instanceOf are not checked on the anchor itself, only below it. Example: id
            // "list" with descendants "immediate" adds the list if self is true, tests each direct
            // child at level 1, and visits none of their children.
            if (level == 0 && id > 0) {
                if (view.getId() == id) {
                    Log.i("EventMonitor", "id match: " + idName);
                    if (self) {
                        set.add(view);
                    }
                    if (!(view instanceof ViewGroup))
                        return;
                    if (descendants == DESCENDANTS_NONE)
                        return;
                    selectFromChildren(view, set, 1);
                    return;
                } else {
                    // Not the anchor yet, so every child is searched, still at level 0.
                    selectFromChildren(view, set, 0);
                    return;
                }
            } else if (tag == null || tag.equals(view.getTag())) {
                if (instanceOf == null || instanceOf.isInstance(view)) {
                    set.add(view);
                }
            }

            // Below an anchor, "immediate" stops at its children.
            if (level == 0 || descendants == DESCENDANTS_ALL)
                selectFromChildren(view, set, level == 0 ? 0 : level + 1);
        }
    }

    static class Action_fireEvent extends Action {
        void execute(Object... args) {
            // Defaults are the event name "ViewEvent" and no target web view, in which case the
            // event goes through act.fireEvent without a view.
            String event = data.optString("event", "ViewEvent");
            String webView = data.optString("webView", null);
            JSONObject params;

            // Handlers pass their params object as the first argument; any other call sends an
            // empty object.
            if (args.length >= 1 && (args[0] instanceof JSONObject)) {
                params = (JSONObject) (args[0]);
            } else {
                params = new JSONObject();
            }

            if (webView == null) {
                monitor.act.fireEvent(event, params.toString());
            } else {
                // webView is an id resource name looked up in the host activity, and it must
                // resolve to an AdvancedWebView or an Error is thrown.
                int id = monitor.context.getResources().getIdentifier(webView,
                        "id", monitor.context.getPackageName());
                View wv = null;
                if (id > 0) {
                    View wv_ = monitor.activity.findViewById(id);
                    if (wv_ instanceof AdvancedWebView) {
                        wv = wv_;
                    }
                }
                if (wv == null)
                    throw new Error("WebView not found with id: " + webView);

                monitor.act.fireEvent(wv, event, params.toString());
            }
        }
    }

    static class Event_editorAction extends EventHandler {
        void setup(final View view) {
            // Views that are not TextViews are left unbound. setOnEditorActionListener replaces
            // any existing listener, so of two instructions with this event on one view only the
            // later one takes effect.
            if (view instanceof TextView) {
                final TextView tv = (TextView) view;
                tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {

                        JSONObject args = new JSONObject();
                        setParams(args, tv);

                        put(args, "actionId", actionId);

                        instr.action.execute(args);

                        return returnBoolean();
                    }
                });
            }
        }
    }

    static class Event_focusChange extends EventHandler {
        void setup(final View view) {
            // Runs both when focus is gained and when it is lost; hasFocus tells which, and this
            // listener replaces any earlier one on the view.
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    JSONObject args = new JSONObject();
                    setParams(args, view);

                    put(args, "hasFocus", hasFocus);

                    instr.action.execute(args);
                }
            });
        }
    }

    static class Event_hierarchyChange extends EventHandler {
        void setup(final View view) {
            if (view instanceof ViewGroup) {
                ((ViewGroup) view)
                        .setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                            public void onChildViewAdded(View parent,
                                    View child) {
                                JSONObject args = new JSONObject();
                                // The params describe the parent ViewGroup that holds the
                                // listener, not the child that was added or removed.
                                setParams(args, view);

                                put(args, "change", "added");

                                instr.action.execute(args);
                            }

                            public void onChildViewRemoved(View parent,
                                    View child) {
                                JSONObject args = new JSONObject();
                                setParams(args, view);

                                put(args, "change", "removed");

                                instr.action.execute(args);
                            }
                        });
            }
        }
    }

    static class Event_longClick extends EventHandler {

        void setup(View view) {
            view.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    JSONObject args = new JSONObject();
                    setParams(args, v);
                    instr.action.execute(args);
                    // Returning true marks the long press as consumed.
                    return returnBoolean();
                }
            });
        }

    }

    static class Event_checkedChange extends EventHandler {
        void setup(View view) {
            // Only CompoundButton subclasses have this listener, and other views are skipped. It
            // runs for user toggles and for programmatic setChecked changes alike.
            if (view instanceof CompoundButton) {
                final CompoundButton cb = (CompoundButton) view;
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        JSONObject args = new JSONObject();
                        setParams(args, cb);

                        put(args, "isChecked", isChecked);

                        instr.action.execute(args);
                    }
                });
            }
        }
    }

    static class Event_click extends EventHandler {
        void setup(final View t) {
            {
                // Applies to any view type and replaces an existing click listener on it.
                t.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject args = new JSONObject();
                        setParams(args, t);

                        instr.action.execute(args);
                    }
                });
            }
        }
    }

    static class Event_textChanged extends EventHandler {

        @Override
        void setup(final View view) {
            if (view instanceof TextView) {
                final TextView tv = (TextView) view;
                // addTextChangedListener adds rather than replaces, so each instruction with this
                // event adds another watcher. The action runs on every edit, including
                // programmatic setText.
                tv.addTextChangedListener(new TextWatcher() {

                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {

                        JSONObject args = new JSONObject();
                        setParams(args, tv);

                        // The before characters starting at start were replaced by count new ones;
                        // for example, typing one letter at the end of "ab" gives start 2, before
                        // 0 and count 1.
                        put(args, "text", s);
                        put(args, "start", start);
                        put(args, "before", before);
                        put(args, "count", count);

                        instr.action.execute(args);
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }

    }

}
