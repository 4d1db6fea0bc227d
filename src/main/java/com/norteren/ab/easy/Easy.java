/*
 * Binds one Android component (an activity, broadcast receiver, service or app widget) to a Rhino
 * JavaScript engine and to the app's node tree, then serves scripts and nodes while that component
 * runs. A setupFor* method records the component, its context and intent, installs this object as
 * the thread's uncaught-exception handler, runs the check, then initCommon enters a Rhino context,
 * builds the global Scope and exposes Java objects to it, and initApp builds the NodeManager and
 * finds the node named after the component's simple class name. Afterwards scripts and Actions are
 * evaluated, called or posted to the main thread through mainHandler, values are converted, views
 * and menus are inflated, and errors are sent to the Console as JSON. mainThread, mainHandler and
 * global only exist once initCommon has run. shutDown undoes the handler swap and runs registered
 * clean-up tasks.
 */
package com.norteren.ab.easy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.norteren.ab.AssetAccess;
import com.norteren.ab.Check;
import com.norteren.ab.Console;
import com.norteren.app.Action;
import com.norteren.app.Activity;
import com.norteren.app.App;
import com.norteren.app.AppWidget;
import com.norteren.app.CommonNode;
import com.norteren.app.Dialog;
import com.norteren.app.Feedback;
import com.norteren.app.MenuResource;
import com.norteren.app.Receiver;
import com.norteren.app.Service;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.json.JsonParser;

/**
 * Implements the uncaught-exception handler so that each setup method can install it on the thread
 * it runs on, with the previous handler saved in oldExceptionHandler.
 */
public class Easy implements Thread.UncaughtExceptionHandler {
    /**
     * Zero-length argument array passed when runOnMainThread calls a script function with no
     * arguments.
     */
    private static final Object[] emptyObjectArray = new Object[0];
    public final int androidSdk = Build.VERSION.SDK_INT;
    public static final String ACTION_EVENT_BROADCAST = "ab.event";
    /**
     * Set to true by getDebugMode when the DebugStart class is present; nothing in this class sets
     * it back to false.
     */
    public boolean isDebugMode;
    public Files files;
    public EasyActivity activity;
    public AppWidgetReceiver widget;
    public android.app.Service service;
    public AppRuntime runtime;
    /**
     * These four node fields are filled by app.findFeature using the component's simple class
     * name; at most one is set, matching the setup method that ran.
     */
    public Activity easyActivity;
    public Receiver easyReceiver;
    public Service easyService;
    public AppWidget easyWidget;
    public Resources resources;
    public AssetAccess assets;
    public Application appContext;
    public EasyReceiver receiver;
    public EasyConsole console;
    public NodeManager nodeManager;
    public App app;
    public Dialog dialog;
    /**
     * Bound to the context's main looper in initCommon; every posting helper uses it, so they need
     * setup to have reached initCommon.
     */
    private Handler mainHandler;
    public Context context;
    public Intent intent;
    public Storage storage;
    /**
     * Simple class name of the set-up component, sent as the source tag with every Console output.
     */
    public String consoleName;
    public EasyViewModel viewModel;
    /**
     * Created on the first addCleanUp call and set back to null once cleanUp has run the tasks, so
     * each registered task runs at most once.
     */
    private ArrayList<Runnable> cleanUpList;
    /**
     * Handler that was on the thread before setup installed this object; shutDown puts it back.
     */
    public Thread.UncaughtExceptionHandler oldExceptionHandler;

    /**
     * Static, so one executor is shared by every Easy instance in the process; with a single
     * thread, submitted file tasks run one at a time in submission order.
     */
    private static ExecutorService filesExecutor = null;

    /**
     * Tasks run later from shutDown, in the order they were added.
     */
    public void addCleanUp(Runnable task) {
        if (cleanUpList == null)
            cleanUpList = new ArrayList<>();
        cleanUpList.add(task);
    }

    public ExecutorService getFilesExecutor() {
        if (filesExecutor == null)
            filesExecutor = Executors.newFixedThreadPool(1);
        return filesExecutor;
    }

    /**
     * Runs the tasks on the calling thread. If one throws, the exception leaves shutDown, later
     * tasks are skipped and the list is kept.
     */
    private void cleanUp() {
        if (cleanUpList == null)
            return;

        for (Runnable task : cleanUpList) {
            task.run();
        }

        // Clearing the list makes a second call a no-op and lets addCleanUp start a new list.
        cleanUpList = null;
    }

    /**
     * Casts the Rhino context bound to the calling thread. That is the TheContext entered in
     * initCommon, so on a thread that never entered one this returns null and callers fail.
     */
    public TheContext cx() {
        return (TheContext) org.mozilla.javascript.Context.getCurrentContext();
    }

    public ExecutionStack getStack() {
        return cx().getStack();
    }

    /**
     * Used in place of a null parameter array by both call overloads.
     */
    private Object[] emptyParams = new Object[0];

    public Scope getGlobal() {
        return global;
    }

    public void dispatchEvent(String name, String data) {
        Log.i("Easy", "dispatchEvent name=" + name + ", data=" + data);
        if (data == null) {
            Log.i("Easy", "dispatching event without parameters: " + name);
            events.dispatchEvent(name);
        } else {
            try {
                JSONArray array = new JSONArray(data);
                int N = array.length();
                Object args[] = new Object[N];
                for (int i = 0; i < N; i++) {
                    args[i] = array.get(i);
                }
                Log.i("Easy", "dispatching event " + name + " with array length=" + N);
                events.onEvent(name, args);
            } catch (JSONException e) {
                Log.e("Easy", "error parsing data: " + data, e);
                log("Invalid array data for event: " + name, "dispatchEvent", 0);
            }
        }
    }

    /**
     * Goes through activity.runOnUiThread, so it works only after setupForActivity. The script is
     * evaluated under the source name "WebView", which is what error reports show.
     */
    public void executeOnMainThread(final String code) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluate(code, "WebView");
            }
        });
    }

    /**
     * Debug mode is detected by whether the DebugStart class can be loaded. A missing class leaves
     * the flag unchanged.
     */
    private void getDebugMode() {
        try {
            Class.forName("com.norteren.ab.debug.DebugStart");
            isDebugMode = true;
        } catch (ClassNotFoundException e1)
        {
        }
    }

    private void getDebugModeFromManifest() {
        try {
            ApplicationInfo ai = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String debugMode = ai.metaData.getString("debugMode");
            isDebugMode = "yes".equals(debugMode);
        } catch (PackageManager.NameNotFoundException e1) {
            Log.i("Easy", "No debugMode in app meta-data");
        } catch (NullPointerException e2) {
            Log.i("Easy", "No app meta-data ");
        }
    }

    public EasyActivity getActivity() {
        return activity;
    }

    public Activity getEasyActivity() {
        return easyActivity;
    }

    /**
     * Same object as getActivity, typed as the platform Activity for callers that need that type.
     */
    public android.app.Activity getActivity1() {
        return activity;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    private void scramble(byte[] data, byte[] password) {
        int j = 0;
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ password[j]);
            j++;
            if (j >= password.length)
                j = 0;
        }
    }

    private boolean isRealAsset(String fileName) {
        try {
            InputStream stream = context.getAssets().open(fileName);
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private String descramble(String string) {
        byte[] data = Base64.decode(string, Base64.DEFAULT);
        String packageName = context.getPackageName();
        byte[] md5;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(packageName.getBytes());
            md5 = digest.digest();
        } catch (Exception e) {
            throw new Error(e);
        }
        scramble(data, md5);
        String text = new String(data);
        return text;
    }

    /**
     * Rhino global scope created in initCommon. evaluate, call, newObject, newArray and the JSON
     * helpers all work in it.
     */
    public Scope global;
    public Events events;
    public Views views;
    public Permissions permissions;

    /**
     * Uses the process-wide runtime from EasyApp. The node tree must exist before setup looks up
     * the component's node in app.
     */
    private void initApp() {
        runtime = EasyApp.getRuntime();
        nodeManager = new NodeManager(runtime, this);
        app = nodeManager.app;
        // Posted with a 5000 ms delay, so the node count is logged once the main thread has
        // handled that time's worth of messages.
        executeOnMainThread(() ->
                Log.i("Easy", "nodes: " + nodeManager.getNodeCount()), 5000L);
    }

    /**
     * Wraps the object with javaToJS so scripts see its Java members, and stores it as a global
     * property. An existing global of the same name is replaced. Needs global, so it only works
     * after initCommon.
     */
    public void addJavaObject(String name, Object object) {
        Object obj = org.mozilla.javascript.Context.javaToJS(object, global.toScriptable());
        ScriptableObject.putProperty(global.toScriptable(), name, obj);
    }

    /**
     * The order matters here: the factory has to be installed before the context is entered, the
     * context has to be entered before any Scope or script work, and global has to exist before
     * the addJavaObject calls.
     */
    private void initCommon() {
        try {
            assets = EasyApp.getAssets();
        } catch (Exception e) {
            throw new Error(e);
        }

        // The thread that runs setup becomes the main thread that the executeOnMainThread variants
        // and isMainThread compare against.
        mainThread = Thread.currentThread();
        long t0 = System.currentTimeMillis();
        // ContextFactory.initGlobal throws IllegalStateException if a global factory is already
        // set, so it is installed only when the current global is not a CxFactory. A second Easy
        // in the same process therefore reuses the first factory.
        if (!(ContextFactory.getGlobal() instanceof CxFactory))
            ContextFactory.initGlobal(new CxFactory());
        // Binds a Rhino context to the current thread. From here on, cx() works on this thread.
        TheContext.enter();
        TheContext.cx().init();
        mainHandler = new Handler(context.getMainLooper());
        appContext = (Application) context.getApplicationContext();
        resources = context.getResources();
        permissions = new Permissions(this);
        files = new Files(context, assets);
        storage = new Storage(context, "easy.storage", this);
        console = new EasyConsole(this);
        events = new Events(this);
        global = new Scope(this);
        long t1 = System.currentTimeMillis();
        Log.i("Easy", "Rhino init time " + (t1 - t0) + " ms");
        addJavaObject("easy", this);
        addJavaObject("console", console);
        addJavaObject("events", events);
        addJavaObject("sharedData", sharedData);
        addJavaObject("storage", storage);
        addJavaObject("files", files);
        addJavaObject("context", context);
        addJavaObject("appContext", context.getApplicationContext());
        addJavaObject("assets", assets);
        addJavaObject("resources", context.getResources());
        addJavaObject("engine", this);
        addJavaObject("Timeout", new Timeout(this));
        // Set before the first evaluate, so compile errors and warnings from every later script,
        // the R line included, reach the console.
        cx().setErrorReporter(new TheErrorReporter());
        try {
            // For a package named a.b this evaluates "var R = a.b.R;", which gives scripts the
            // app's R class. A failure is only logged and does not stop setup.
            evaluate("var R = " + context.getPackageName() + ".R;");
        } catch (Throwable t) {
            Log.e("Easy", "error setting R", t);
        }
    }

    /**
     * Runs getDebugMode first, then Check.check. On false it finishes the activity if there is
     * one, and the caller returns before initCommon, leaving the engine fields unset.
     */
    private boolean dsCheck() {
        getDebugMode();
        boolean res = Check.check(context);
        if (!res && activity != null) {
            activity.finish();
        }
        return res;
    }

    /**
     * The handler is installed before anything else, so a failure anywhere later in setup reaches
     * uncaughtException. Errors in the try block are logged, reported to the console and rethrown.
     * A missing activity node is an Error.
     */
    public void setupForActivity(EasyActivity ea) {
        Log.i("Easy", "Constructor for activity " + ea.getClass().getSimpleName());
        // Saved so that shutDown can put the earlier handler back.
        oldExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(this);
        try {
            consoleName = ea.getClass().getSimpleName();
            activity = ea;
            context = ea;
            intent = ea.getIntent();
            if (!dsCheck())
                return;
            // ViewModelProvider scoped to the activity gives back the same EasyViewModel across
            // configuration changes of that activity.
            viewModel = new ViewModelProvider(ea).get(EasyViewModel.class);
            initCommon();
            addJavaObject("activity", ea);
            addJavaObject("viewModel", viewModel);
            views = new Views(this, ea);
            addJavaObject("views", views);
            initApp();
            String activityName = ea.getClass().getSimpleName();
            // The node is matched by simple class name. For example, a class MainActivity needs an
            // Activity node named "MainActivity".
            easyActivity = app.findFeature(activityName, Activity.class);
            if (easyActivity == null)
                throw new Error("Activity node not found for name=" + activityName);
            // Runs last, when the scope, views and easyActivity are all ready.
            ea.doInitActivity();
        } catch (Throwable t) {
            Log.e("Easy", "error", t);
            report(t);
            throw t;
        }
    }

    /**
     * Unlike setupForActivity, this has no try block, and a missing Receiver node only leaves
     * easyReceiver null.
     */
    public void setupForReceiver(EasyReceiver ar, Context context, Intent intent) {
        Log.i("Easy", "setupForReceiver " + ar.getClass().getSimpleName());
        oldExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(this);
        consoleName = ar.getClass().getSimpleName();
        receiver = ar;
        this.context = context;
        this.intent = intent;
        if (!dsCheck())
            return;
        initCommon();
        addJavaObject("receiver", ar);
        addJavaObject("receiverIntent", intent);
        initApp();
        String receiverName = ar.getClass().getSimpleName();
        easyReceiver = app.findFeature(receiverName, Receiver.class);
    }

    /**
     * A service gets no intent here, so intent stays null. easyService is exposed to scripts even
     * when no node was found.
     */
    public void setupForService(android.app.Service es) {
        Log.i("Easy", "setupForService " + es.getClass().getSimpleName());
        oldExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(this);
        consoleName = es.getClass().getSimpleName();
        service = es;
        context = es;
        if (!dsCheck())
            return;
        initCommon();
        addJavaObject("service", es);
        initApp();
        String serviceName = es.getClass().getSimpleName();
        easyService = app.findFeature(serviceName, Service.class);
        addJavaObject("easyService", easyService);
    }

    /**
     * Same steps as setupForReceiver, with the widget and its intent exposed to scripts instead.
     */
    public void setupForWidget(AppWidgetReceiver aw, Context context, Intent intent) {
        Log.i("Easy", "Constructor for appWidgetReceiver " + aw.getClass().getSimpleName());
        oldExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(this);
        consoleName = aw.getClass().getSimpleName();
        widget = aw;
        this.context = context;
        this.intent = intent;
        if (!dsCheck())
            return;
        initCommon();
        addJavaObject("widget", aw);
        addJavaObject("widgetIntent", intent);
        initApp();
        String widgetName = aw.getClass().getSimpleName();
        easyWidget = app.findFeature(widgetName, AppWidget.class);
    }

    public Scriptable newObject() {
        return global.newObject();
    }

    /**
     * Creates the object through the context with the given scope instead of the global one.
     */
    public Scriptable newObject(Scriptable scope) {
        return cx().newObject(scope);
    }

    public Scriptable newArray() {
        return global.newArray();
    }

    /**
     * Stores each element at its index without passing it through javaToJS. For example, {"a","b"}
     * fills indexes 0 and 1. A null array gives an empty array.
     */
    public <T> Scriptable newArray(T[] params) {
        Scriptable scriptable = global.newArray();
        if (params != null) {
            for (int i = 0; i < params.length; i++)
                scriptable.put(i, scriptable, params[i]);
        }
        return scriptable;
    }

    /**
     * The named property is cast to Function, so a missing property (Rhino's NOT_FOUND) or a
     * non-function value throws ClassCastException. The object serves as both scope and this.
     */
    public Object call(Scriptable object,
                       String functionName, Object[] params) {
        Function function = (Function) object.get(functionName, object);
        if (params == null)
            params = emptyParams;
        Object result = function.call(cx(), object, object, params);
        // A wrapped Java result is unwrapped so Java callers get the original object. Other script
        // values are returned as they are.
        if (result instanceof NativeJavaObject)
            return ((NativeJavaObject) result).unwrap();
        else
            return result;
    }

    /**
     * Calls with the global scope as both scope and this.
     */
    public Object call(Function function, Object[] params) {
        if (params == null)
            params = emptyParams;
        Object result = function.call(cx(), global.toScriptable(),
                global.toScriptable(), params);
        if (result instanceof NativeJavaObject)
            return ((NativeJavaObject) result).unwrap();
        else
            return result;
    }

    /**
     * A null action skips execution and returns whatever the scope already holds as its result.
     */
    public Object execute(LazyField<Action> action, Scope scope) {
        if (action == null)
            return scope.result();
        return execute(action.get(), scope);
    }

    public Object execute(Action action, Scope scope) {
        if (action == null)
            return scope.result();
        // Actions run through the ExecutionStack of the current thread's context, which is what
        // lets reports trace a failure back to a node.
        return cx().getStack().executeAction(action, scope);
    }

    public Object evaluate(String js) {
        return evaluate(js, "<evaluate>");
    }

    public Object evaluate(String js, String name) {
        // Line numbers start at 1 and no security domain is passed.
        return cx().evaluateString(global.toScriptable(), js, name, 1, null);
    }

    /**
     * Resources.getIdentifier returns 0 when nothing matches. For example, ("main", "layout")
     * gives the id of the main layout, or 0 if there is none.
     */
    public int getIntRef(String name, String type) {
        if (name == null)
            throw new Error("name is null for Easy.getIntRef()");
        return resources.getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The activity node is searched first, so an activity-level feature hides an app-level one of
     * the same name. Outside an activity only app is searched.
     */
    public <T> T findFeature(String name, Class<T> cls) {
        T feature = null;
        if (easyActivity != null)
            feature = easyActivity.findFeature(name, cls);
        if (feature == null)
            feature = app.findFeature(name, cls);
        return feature;
    }

    public CommonNode findNode(int id) {
        return nodeManager.getNode(id);
    }

    /**
     * Builds script objects in the global scope. Malformed text throws ParseException.
     */
    public Object parseJson(String js) throws JsonParser.ParseException {
        JsonParser jp = new JsonParser(cx(), global.toScriptable());
        return jp.parseValue(js);
    }

    public String stringifyJson(Object object) {
        return (String) NativeJSON.stringify(cx(), global.toScriptable(), object, null, null);
    }

    public boolean toBoolean(Object object, boolean defaultValue) {
        try {
            cx();
            return TheContext.toBoolean(object);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Math.round rounds half up (2.5 gives 3, -2.5 gives -2) and maps NaN to 0. The long is then
     * cast to int, so 3e9 becomes -1294967296.
     */
    public int toInt(Object object) {
        cx();
        return (int) Math.round(TheContext.toNumber(object));
    }

    /**
     * A non-numeric string converts to NaN and so gives 0, not defaultValue. The default is only
     * used when the conversion itself throws.
     */
    public int toInt(Object object, int defaultValue) {
        try {
            return (int) Math.round(TheContext.toNumber(object));
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public double toDouble(Object object) {
        return TheContext.toNumber(object);
    }

    /**
     * Non-numeric input gives NaN rather than defaultValue. The default is only returned when the
     * conversion throws.
     */
    public double toDouble(Object object, double defaultValue) {
        try {
            return TheContext.toNumber(object);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public String toString(Object object) {
        return TheContext.toString(object);
    }

    public String toString(Object object, String defaultValue) {
        try {
            return TheContext.toString(object);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public Scriptable toObject(Object object) {
        return TheContext.toObject(object, getGlobal().toScriptable());
    }

    public Object javaToJS(Object object) {
        return TheContext.javaToJS(object, getGlobal().toScriptable());
    }

    public Object jsToJava(Object object, Class<?> type) {
        return TheContext.jsToJava(object, type);
    }

    public Object jsToJava(Object object, String type) {
        return jsToJava(object, typeToClass(type));
    }

    /**
     * Maps primitive type names, and "String", to the classes used by jsToJava. Any other name,
     * "Integer" included, maps to null.
     */
    private static HashMap<String, Class<?>> typeToClass;

    static {
        typeToClass = new HashMap<>();
        typeToClass.put("char", Character.class);
        typeToClass.put("int", Integer.class);
        typeToClass.put("long", Long.class);
        typeToClass.put("float", Float.class);
        typeToClass.put("double", Double.class);
        typeToClass.put("boolean", Boolean.class);
        typeToClass.put("short", Short.class);
        typeToClass.put("byte", Byte.class);
        typeToClass.put("String", String.class);
    }

    public Class<?> typeToClass(String type) {
        if (type == null)
            return null;
        else
            return typeToClass.get(type);
    }

    /**
     * Always posts, even on the main thread, so the runnable runs after the current message has
     * finished.
     */
    public void runLater(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void shutDown() {
        // Uncaught exceptions go back to the handler that this Easy replaced.
        if (Thread.currentThread().getUncaughtExceptionHandler() == this)
            Thread.currentThread().setUncaughtExceptionHandler(oldExceptionHandler);
        // Events are shut down before the clean-up tasks run.
        events.shutdown();
        cleanUp();
        // The detach event is posted, and any failure while sending it is swallowed, so shutDown
        // itself cannot fail at this step.
        runLater(() -> {
            try {
                sendEventToConsole("detach");
            } catch (Throwable t) {
            }
        });
    }

    /**
     * Always posts. The function is called with its own parent scope, a null this and no
     * arguments, and cx() is read when it runs on the main thread.
     */
    public void runOnMainThread(Function function) {
        mainHandler.post(() ->
                function.call(cx(), function.getParentScope(), null, emptyObjectArray));
    }

    /**
     * Runs inline on the main thread and is posted from any other thread, so it finishes before
     * returning only when called on the main thread.
     */
    public void executeOnMainThread(Runnable runnable) {
        if (Thread.currentThread() == mainThread)
            runnable.run();
        else
            mainHandler.post(runnable);
    }

    /**
     * postAnyway forces a post even on the main thread, which defers the work until the current
     * message is done.
     */
    public void executeOnMainThread(Runnable runnable, boolean postAnyway) {
        if (postAnyway || Thread.currentThread() != mainThread)
            mainHandler.post(runnable);
        else
            runnable.run();
    }

    /**
     * Always posted; the delay is in milliseconds.
     */
    public void executeOnMainThread(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    public Thread mainThread;

    /**
     * Returns true when the action ran inline on the main thread and false when it was posted.
     * Only the posted path builds a new Scope from the caller's scope; the inline path uses the
     * scope as given.
     */
    public boolean executeOnMainThread(Action action, Scope scope) {
        if (Thread.currentThread() == mainThread) {
            execute(action, scope);
            return true;
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Scope s = new Scope(Easy.this, scope);
                    execute(action, s);
                }
            });
            return false;
        }
    }

    /**
     * Same as the two-argument version, except that postAnyway forces the posted path even on the
     * main thread.
     */
    public boolean executeOnMainThread(Action action, Scope scope, boolean postAnyway) {
        if (postAnyway || Thread.currentThread() != mainThread) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Scope s = new Scope(Easy.this, scope);
                    execute(action, s);
                }
            });
            return false;
        } else {
            execute(action, scope);
            return true;
        }
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /**
     * Always posted after the delay in milliseconds, with a new Scope built from the one passed
     * in.
     */
    public void executeOnMainThread(Action action, Scope scope, long delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Scope s = new Scope(Easy.this, scope);
                execute(action, s);
            }
        }, delay);
    }

    /**
     * Writes to logcat and, when the console is active, to the console.
     */
    public void log(String message, String fileName, int line) {
        Log.i("Easy", fileName + ":" + line + ": " + message);
        sendToConsole(fileName, line, message);
    }

    public String getObjectClass(Object object) {
        return object != null ? object.getClass().getName() : "null";
    }

    /**
     * Strips the com.norteren.app. prefix and title-cases each package segment, dropping
     * underscores. com.norteren.app.my_pkg.sub.Foo becomes "MyPkg.Sub.Foo". A class directly in
     * the prefix package gives its simple name, and classes outside the prefix keep their full
     * name.
     */
    public String getRealClassName(CommonNode node) {
        if (node == null)
            return "null";
        String name = node.getClass().getName();
        String prefix = "com.norteren.app.";
        if (name.startsWith(prefix)) {
            name = name.substring(prefix.length());
            String simpleName = node.getClass().getSimpleName();
            // For a nested class, getName uses '$' and the simple name drops the outer class.
            // "Outer$Inner" (11 characters) minus "Inner" (5) minus 1 keeps "Outer", which gives
            // "Outer.Inner".
            if (name.length() > simpleName.length()) {
                // The extra 1 removes the separator just before the simple name.
                String pckg = name.substring(0, name.length() - simpleName.length() - 1);
                char chars[] = pckg.toCharArray();
                StringBuilder sb = new StringBuilder();
                for (int i = 0, N = pckg.length(); i < N; i++) {
                    char ch = chars[i];
                    if (i == 0 || pckg.charAt(i - 1) == '_' ||
                            pckg.charAt(i - 1) == '.') {
                        ch = Character.toUpperCase(ch);
                    }
                    if (ch != '_')
                        sb.append(ch);
                }
                pckg = sb.toString();
                name = pckg + "." + simpleName;
            }
        }
        return name;
    }

    /**
     * Does nothing when the console is inactive, so no JSON is built in that case.
     */
    private void sendEventToConsole(String name) {
        Console console = Console.getInstance(appContext);
        if (!console.isActive())
            return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "event");
            obj.put("event", name);
            console.output(consoleName, obj);
        } catch (JSONException e) {
        }
    }

    private Bundle throwableToBundle(Throwable t) {
        Bundle b = new Bundle();
        if (t instanceof RuntimeException && t.getCause() instanceof RhinoException)
            t = t.getCause();
        if (t instanceof RhinoException) {
            RhinoException re = (RhinoException) t;
            String src = re.sourceName();
            Log.i("JavascriptEngine", "srcName=" + src);
            if (src != null)
                b.putString("src", src);
            b.putString("line", "" + re.lineNumber());
            if (re.getCause() != null)
                b.putString("message", t.getMessage());
            else
                b.putString("message", re.details());
        } else if (t instanceof CommonNode.AppError) {
            CommonNode.AppError ae = (CommonNode.AppError) t;
            Object src = ae.getObject();
            if (src != null)
                b.putString("objType", src.getClass().getName());
            String field = ae.getField();
            if (field != null)
                b.putString("field", field);
            String detail = ae.getDetail();
            if (detail != null)
                b.putString("message", detail);
        } else if (t instanceof ExecutionStack.ExecutionError) {
            ExecutionStack.ExecutionError ee = (ExecutionStack.ExecutionError) t;
            Throwable thr = ee.getCause();
            b.putString("traceText", ee.toString());
            b.putString("message", thr.getMessage());
            b.putString("type", thr.getClass().getName());
        } else {
            b.putString("type", t.getClass().getName());
            b.putString("message", t.getMessage());
        }
        Throwable cause = t.getCause();
        if (cause != null) {
            b.putBundle("cause", throwableToBundle(cause));
        }
        return b;
    }

    /**
     * Collects the node id found while a throwable is converted. 0 means no node has been found
     * yet.
     */
    static class ThrowableInfo {
        int nodeId;
    }

    /**
     * An ExecutionError is reported as its inner throwable, or as itself when it has none, with
     * its mixed stack turned into a JSON array. Rhino exceptions add their source position under
     * "re", and causes nest under "cause". A JSONException is logged and whatever was built so far
     * is returned.
     */
    public static JSONObject throwableToJson(Throwable t, ThrowableInfo info) {
        JSONObject json = new JSONObject();
        try {
            if (t instanceof ExecutionStack.ExecutionError) {
                ExecutionStack.ExecutionError ee = (ExecutionStack.ExecutionError) t;
                t = ee.getThrowable();
                if (t == null)
                    t = ee;
                Object stack[] = ee.getStack();
                // stack holds StackEntry and ScriptStackElement items
                if (stack != null) {
                    JSONArray jsonStack = new JSONArray();
                    json.put("stack", jsonStack);
                    for (int i = 0; i < stack.length; i++) {
                        Object o = stack[i];
                        JSONObject jo = new JSONObject();
                        jsonStack.put(jo);
                        if (o instanceof ScriptStackElement) {
                            jo.put("type", "sse");
                            ScriptStackElement sse = (ScriptStackElement) o;
                            jo.put("fileName", sse.fileName);
                            jo.put("functionName", sse.functionName);
                            jo.put("lineNumber", sse.lineNumber);
                        } else if (o instanceof ExecutionStack.StackEntry) {
                            ExecutionStack.StackEntry se = (ExecutionStack.StackEntry) o;
                            jo.put("type", "se");
                            jo.put("text", se.toString());
                            if (se.action != null) {
                                JSONObject actionJson = new JSONObject();
                                jo.put("action", actionJson);
                                actionJson.put("text", se.action.toString());

                                // remember the node of the first action found on the stack
                                int nodeId = se.action.getNodeId();
                                actionJson.put("nodeId", nodeId);
                                // An action whose node id is 0 does not count as found, so a later
                                // entry, or one in a cause, can still supply the id.
                                if (info.nodeId == 0) {
                                    info.nodeId = nodeId;
                                }
                            }

                            if (se.extra != null)
                                jo.put("extra", se.extra.toString());
                        }
                    }
                }
            }
            if (t instanceof RhinoException) {
                RhinoException re = (RhinoException) t;
                JSONObject jre = new JSONObject();
                json.put("re", jre);
                jre.put("column", re.columnNumber());
                jre.put("line", re.lineNumber());
                jre.put("source", re.sourceName());
                jre.put("lineSource", re.lineSource());
                jre.put("details", re.details());
            }
            // Unwrapping comes after the "re" block, so a WrappedException reports both the script
            // position and the type and message of the Java exception thrown inside the script.
            if (t instanceof WrappedException) {
                t = ((WrappedException) t).getWrappedException();
            }
            if (t != null) {
                json.put("type", t.getClass().getName());
                json.put("message", t.getMessage());
                Throwable cause = t.getCause();
                // The check against t only stops a throwable that is its own cause. Each level of
                // a longer chain is nested once more and shares the same info.
                if (cause != null && cause != t)
                    json.put("cause", throwableToJson(cause, info));
            }
        } catch (JSONException e) {
            Log.e("Easy", "throwableToJson", e);
        }
        return json;
    }

    /**
     * Does nothing while the console is inactive, so throwables are converted only when someone is
     * listening.
     */
    public void sendExceptionToConsole(Throwable t) {
        Console console = Console.getInstance(appContext);
        if (!console.isActive()) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            // collects the node where the exception happened
            ThrowableInfo info = new ThrowableInfo();

            obj.put("type", "exception");
            obj.put("exception", throwableToJson(t, info));

            // The node id is left out when no stack entry had one.
            if (info.nodeId != 0) {
                obj.put("nodeId", info.nodeId);
            }

        } catch (JSONException e) {
        }
        Log.i("Easy", "Report exception: " + obj.toString());
        console.output(consoleName, obj);
    }

    /**
     * The node id comes from the top stack entry at the moment of the report. An empty stack, or
     * an entry without an action, leaves it out.
     */
    public void sendErrorToConsole(String type, String message, String srcName, int line,
                                   String lineSrc, int lineOffset) {
        Console console = Console.getInstance(appContext);
        if (!console.isActive())
            return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            obj.put("message", message);
            obj.put("src", srcName);
            obj.put("line", line);
            obj.put("lineSource", lineSrc);
            obj.put("col", lineOffset);
            ExecutionStack.StackEntry se = cx().getStack().peek();
            if (se != null && se.action != null)
                obj.put("nodeId", se.action.getNodeId());
            Log.i("Easy", "Report error: " + obj.toString());
            console.output(consoleName, obj);
        } catch (JSONException e) {
        }
    }

    public void sendDebugToConsole(String nodeType, int nodeId, String tag, String message) {
        Console console = Console.getInstance(appContext);
        if (!console.isActive())
            return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "debug");
            obj.put("message", message);
            obj.put("nodeType", nodeType);
            obj.put("tag", tag);
            obj.put("nodeId", nodeId);
        } catch (JSONException e) {
        }
        console.output(consoleName, obj);
    }

    /**
     * The node id is that of the action now on top of the stack; 0 means none and leaves the field
     * out.
     */
    public void sendToConsole(String src, int line, String message) {
        Console console = Console.getInstance(appContext);
        if (!console.isActive())
            return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "message");
            obj.put("message", message);
            obj.put("src", src);
            obj.put("line", line);
            int id = getStack().getTopNodeId();
            if (id != 0)
                obj.put("nodeId", id);
        } catch (JSONException e) {
        }
        console.output(consoleName, obj);
    }

    /**
     * Logs an extra "trace" Error to show where report was called from. An ExecutionError is sent
     * to the console only once: it is marked on the first call and later calls stop after logging.
     * Other throwables are sent every time.
     */
    public void report(Throwable t) {
        Log.e("Easy", "error", t);
        Log.e("Easy", "trace for " + t.toString(), new Error("trace"));
        if (t instanceof ExecutionStack.ExecutionError &&
                ((ExecutionStack.ExecutionError) t).isReported())
            return;
        if (t instanceof ExecutionStack.ExecutionError)
            ((ExecutionStack.ExecutionError) t).setReported();
        sendExceptionToConsole(t);
    }

    /**
     * Used by TheErrorReporter, with type "warning" or "compile".
     */
    public void report(String type, String message, String srcName, int line,
                       String lineSrc, int lineOffset) {
        sendErrorToConsole(type, message, srcName, line, lineSrc, lineOffset);
    }

    /**
     * Reporting is wrapped so that its failure cannot stop the broadcast, the toast or the process
     * kill. The process is killed here, and oldExceptionHandler is not called.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("Easy", "uncaught error", throwable);
        try {
            report(throwable);
        } catch (Throwable t) {
        }
        Intent intent = new Intent("com.norteren.ab.FATAL_EXCEPTION");
        intent.putExtra("packageName", appContext.getPackageName());
        String message = throwable.getMessage();
        // Walks to the innermost cause for the broadcast message. For example, a
        // RuntimeException("outer") caused by an IOException("disk") sends "disk". A throwable
        // that is its own cause ends the walk.
        while (true) {
            Throwable cause = throwable.getCause();
            if (cause == null || cause == throwable)
                break;
            throwable = cause;
            message = throwable.getMessage();
        }
        intent.putExtra("message", message);
        // setPackage limits delivery of the broadcast to receivers in that one package.
        intent.setPackage("com.norteren.appbuilder2");
        appContext.sendBroadcast(intent);
        Toast.makeText(appContext, "App crashed", Toast.LENGTH_LONG).show();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Static, so it is shared by every Easy and thread in the process, and exposed to scripts as
     * "sharedData". ConcurrentHashMap rejects null keys and null values.
     */
    public static final Map<String, Object> sharedData = new ConcurrentHashMap<>();

    public Scope getGlobalScope() {
        return global;
    }

    public View inflateViewForId(int id, Scope scope) {
        // With a null root, the inflated root gets no layout params from a parent. The view is
        // then set up with this Easy and the given scope.
        View view = activity.getLayoutInflater().inflate(id, null);
        com.norteren.app.View.tryToSetupView(view, this, scope, true);
        return view;
    }

    public View inflateViewForId(int id, Scope scope,
                                 ViewGroup parent) {
        // The parent only supplies layout params (attach is false), so the caller still has to add
        // the view to it.
        View view = activity.getLayoutInflater().inflate(id, parent, false);
        com.norteren.app.View.tryToSetupView(view, this, scope, true);
        return view;
    }

    public View inflateViewForName(String name, Scope scope) {
        // getIntRef returns 0 for an unknown layout name, which is turned into an Error here.
        int id = getIntRef(name, "layout");
        if (id == 0)
            throw new Error("Layout not found: " + name);
        return inflateViewForId(id, scope);
    }

    public View inflateViewForName(String name, Scope scope, ViewGroup parent) {
        int id = getIntRef(name, "layout");
        if (id == 0)
            throw new Error("Layout not found: " + name);
        return inflateViewForId(id, scope, parent);
    }

    public Scope makeNewScope() {
        return new Scope(this);
    }

    /**
     * Checked in this order: a ready View is returned as it is without setup; a view node or a
     * resource reference gives a layout name; a String is a layout name; a Number is a layout id.
     * Any other type throws.
     */
    public View inflateView(Object spec, Scope scope) {
        if (spec == null)
            return null;
        if (spec instanceof View)
            return (View) spec;
        if (spec instanceof com.norteren.app.View)
            return inflateViewForName(
                    ((com.norteren.app.View) spec).getAttributeValue(), scope);
        if (spec instanceof ResourceReferenceProvider)
            return inflateViewForName(
                    ((ResourceReferenceProvider) spec).getReference(), scope);
        if (spec instanceof String)
            return inflateViewForName(spec.toString(), scope);
        if (spec instanceof Number) {
            return inflateViewForId(((Number) spec).intValue(), scope);
        }
        throw new Error("Wrong type");
    }

    public View inflateView(Object spec) {
        return inflateView(spec, makeNewScope());
    }

    /**
     * Same dispatch as the two-argument version, but a new scope is made for each call, after the
     * ready-View check, and the parent supplies layout params.
     */
    public View inflateView(Object spec, ViewGroup parent) {
        if (spec == null)
            return null;
        if (spec instanceof View)
            return (View) spec;
        Scope scope = makeNewScope();
        if (spec instanceof com.norteren.app.View)
            return inflateViewForName(
                    ((com.norteren.app.View) spec).getAttributeValue(), scope, parent);
        if (spec instanceof ResourceReferenceProvider)
            return inflateViewForName(
                    ((ResourceReferenceProvider) spec).getReference(), scope, parent);
        if (spec instanceof String)
            return inflateViewForName(spec.toString(), scope, parent);
        if (spec instanceof Number)
            return inflateViewForId(((Number) spec).intValue(), scope, parent);
        throw new Error("Wrong type");
    }

    public void inflateMenu(Menu menu, Object menuSpec) {
        int id;
        String menuName;
        // Only the last path segment is used as the name. For example, "menu/main" becomes "main",
        // which is then looked up as a menu resource.
        if (menuSpec instanceof String) {
            menuName = (String) menuSpec;
            String parts[] = menuName.split("/");
            menuName = parts[parts.length - 1];
            id = getIntRef(menuName, "menu");
            if (id == 0) {
                throw new IllegalArgumentException("Menu resource not found: " +
                        menuSpec);
            }
        } else if (menuSpec instanceof Number) {
            id = ((Number) menuSpec).intValue();
            // Ids of 0 or less are rejected. getResourceEntryName throws NotFoundException for an
            // unknown positive id.
            if (id > 0)
                menuName = resources.getResourceEntryName(id);
            else
                throw new IllegalArgumentException("Invalid resource identifier: " + id);
        } else {
            throw new IllegalArgumentException("Wrong type, must be a string or an integer.");
        }
        // A MenuResource node with the same name takes precedence over the XML resource. Without
        // one, the platform inflater is used: the activity's inflater when there is one, otherwise
        // a new one on the context.
        MenuResource mr = app.findFeature(menuName, MenuResource.class);
        if (mr != null) {
            com.norteren.app.Menu feature = mr.getMenu();
            Log.i("Easy", "inflateMenu: easy menu: found for " + menuName);
            com.norteren.app.Menu.setupMenu(feature, id, menu, feature, makeNewScope());
        } else {
            Log.i("Easy", "inflateMenu: easy menu: NOT found for " + menuName);
            if (activity != null)
                activity.getMenuInflater().inflate(id, menu);
            else
                new MenuInflater(context).inflate(id, menu);
        }
    }

    /**
     * The message is stringified in a new scope. MAX_FEEDBACK_LEN counts characters, 262144 of
     * them, not bytes, so a 300000-character result is only logged to the console and not sent.
     */
    public void feedback(Object message) {
        Scope scope = makeNewScope();
        Object result = NativeJSON.stringify(cx(), scope.toScriptable(),
                message, null, null);
        final int MAX_FEEDBACK_LEN = 256 * 1024;
        if (result != null) {
            String js = result.toString();
            if (js.length() > MAX_FEEDBACK_LEN)
                console.log("The feedback message is too long: " + js.length() + " characters, limit=" + MAX_FEEDBACK_LEN);
            else
                Feedback.sendHome(js, this, false);
        } else {
            console.log("Feedback: could not stringify the message, nothing sent.");
        }
    }

    /**
     * Installed on the context in initCommon. Warnings and compile errors go to the console as
     * "warning" and "compile". For runtime errors it returns the exception that Rhino then throws.
     */
    private class TheErrorReporter implements ErrorReporter {
        @Override
        public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
            report("warning", message, sourceName, line, lineSource, lineOffset);
        }

        @Override
        public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
            Log.i("TheErrorReporter", "Report error, sourceName=" + sourceName + ", line=" + line + ", lineSource=" + lineSource);
            report("compile", message, sourceName, line, lineSource, lineOffset);
        }

        @Override
        public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
            return new JavascriptRuntimeError(message, sourceName, line, lineSource, lineOffset);
        }
    }

    /**
     * An inner class, so each instance keeps a reference to its Easy. Being an EvaluatorException,
     * it takes the RhinoException path in throwableToJson and is reported with its source
     * position.
     */
    public class JavascriptRuntimeError extends EvaluatorException {

        public JavascriptRuntimeError(String detail, String sourceName, int lineNumber, String lineSource, int columnNumber) {
            super(detail, sourceName, lineNumber, lineSource, columnNumber);
        }
    }
}
