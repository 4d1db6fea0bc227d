/*
 * Lets script running in a WebView create, show, dismiss and send events to Android AlertDialogs,
 * each filed under a caller-chosen name in a synchronized map. createNew parses a JSON options
 * string on the UI thread, sets up buttons, lists and an optional embedded AdvancedWebView, and
 * records the user's choices in a per-dialog result JSONObject. The host WebView receives
 * "DialogCreated" and "DialogDismissed" events, and the dismissal event carries that result. The
 * embedded page receives "DialogShown" and "DialogDismissed" and can read and write the same
 * result through the ThisDialog bridge registered as "_ThisDialog_". show, dismiss and fireEvent
 * look a dialog up by name and post their work to the UI thread.
 */
package com.norteren.support7;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.norteren.ab.AdvancedWebView;
import com.norteren.ab.Utils;
import com.norteren.ab.WebViewHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSDialog {

    /**
     * Fixed id given to the embedded AdvancedWebView so that fireEvent can find it again with
     * findViewById on the dialog.
     */
    private static final int WEBVIEW_ID = 1233445;
    private final WebView webView;
    private final Activity activity;

    public JSDialog(WebView webView) {
        this.webView = webView;
        // This activity posts every dialog operation to the UI thread and resolves theme and
        // drawable resources by name.
        activity = Utils.toActivity(webView.getContext());
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread, while createNew adds
     * entries from its UI-thread runnable, so the map is synchronized.
     */
    private final Map<String, AlertDialog> map = Collections.synchronizedMap(new HashMap<>());
    /**
     * Per-dialog bridge for the embedded page. Its dialog, result, options and activity fields are
     * set only after builder.create() in createNew. webView stays null unless the "url" option was
     * given.
     */
    private static class ThisDialog {
        WebView webView;
        AlertDialog dialog;
        JSONObject result;
        JSONObject options;
        Activity activity;

        @JavascriptInterface
        public void dismiss() {
            // Bridge calls arrive off the UI thread, so the dismissal is posted. It then triggers
            // the dismiss listener, which fires DialogDismissed with the result.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }

        @JavascriptInterface
        public void putObject(String name, String strValue) {
            JSONObject value;
            try { value = new JSONObject(strValue); } catch (JSONException e) {
                value = null;
            }
            if (value != null)
                try { result.put(name, value); } catch (JSONException e) {}
        }

        @JavascriptInterface
        public void putArray(String name, String strValue) {
            JSONArray value;
            try { value = new JSONArray(strValue); } catch (JSONException e) {
                value = null;
            }
            if (value != null)
                try { result.put(name, value); } catch (JSONException e) {}
        }

        @JavascriptInterface
        public void putString(String name, String value) {
            // Unlike putObject, a JSONException here (for example one caused by a null name) is
            // rethrown as an Error to the calling script.
            try {
                result.put(name, value);
                Log.i("JSDialog", "Put name=" + name + ", value=" + value);
            } catch (JSONException e) {
                throw new Error(e);
            }
        }

        @JavascriptInterface
        public void putInt(String name, int value) {
            try {
                result.put(name, value);
                Log.i("JSDialog", "Put name=" + name + ", value=" + value);
            } catch (JSONException e) {
                throw new Error(e);
            }
        }

        @JavascriptInterface
        public void putFloat(String name, float value) {
            // The float widens to a double, so NaN or an infinite value makes put throw, and that
            // exception is rethrown as an Error.
            try {
                result.put(name, value);
                Log.i("JSDialog", "Put name=" + name + ", value=" + value);
            } catch (JSONException e) {
                throw new Error(e);
            }
        }

        @JavascriptInterface
        public void putBoolean(String name, boolean value) {
            try {
                result.put(name, value);
                Log.i("JSDialog", "Put name=" + name + ", value=" + value);
            } catch (JSONException e) {
                throw new Error(e);
            }
        }

        @JavascriptInterface
        public Object get(String name) {
            try { return result.get(name); }
            catch (JSONException e) { return null; }
        }

        @JavascriptInterface
        public String getObject(String name) {
            try { return result.getJSONObject(name).toString(); }
            catch (JSONException e) { return null; }
        }

        @JavascriptInterface
        public String getArray(String name) {
            try { return result.getJSONArray(name).toString(); }
            catch (JSONException e) { return null; }
        }

        @JavascriptInterface
        public String getString(String name) {
            try { return result.getString(name); }
            catch (JSONException e) { return null; }
        }

        @JavascriptInterface
        public boolean getBoolean(String name) {
            try { return result.getBoolean(name); }
            catch (JSONException e) { return false; }
        }

        @JavascriptInterface
        public int getInt(String name) {
            try { return result.getInt(name); }
            catch (JSONException e) { return 0; }
        }

        @JavascriptInterface
        public double getFloat(String name) {
            try { return result.getDouble(name); }
            catch (JSONException e) { return 0; }
        }
    }

    @JavascriptInterface
    public boolean create(final String name, final String options, boolean show) {
        if (map.containsKey(name)) {
            if (show) this.show(name);
            return false;
        }
        createNew(name, options, show);
        return true;
    }

    @JavascriptInterface
    public void createNew(final String name, final String options, boolean show) {
        // Only the map entry is dropped, not the old dialog. Until the UI runnable below registers
        // the new dialog, show, dismiss and fireEvent for this name return false.
        if (map.containsKey(name)) map.remove(name);

        // The dialog is built on the UI thread, so this method returns before the dialog exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shared by every click listener and by the ThisDialog bridge. It holds name,
                    // button and checked, and is sent as the data of DialogDismissed.
                    final JSONObject result = new JSONObject();
                    result.put("name", name);
                    JSONObject opt = new JSONObject(options);
                    String themeName = opt.optString("theme", null);
                    // The theme is looked up by name as a style in the app package. An absent or
                    // unknown name gives 0, and the builder then uses its default dialog theme.
                    int theme = themeName != null ? activity.getResources().getIdentifier(themeName, "style", activity.getPackageName()) : 0;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
                    // The option key is spelled "cancellable". When it is absent the dialog can be
                    // cancelled.
                    builder.setCancelable(opt.optBoolean("cancellable", true));
                    String title = opt.optString("title", null);
                    if (title != null)
                        builder.setTitle(title);
                    String message = opt.optString("message", null);
                    if (message != null)
                        builder.setMessage(message);
                    final ThisDialog thisDialog = new ThisDialog();
                    // When set, the positive button is disabled every time the dialog is shown. It
                    // is enabled again only when an item is tapped in a plain or single-choice
                    // list.
                    final boolean disablePositiveButton = opt.optBoolean("disablePositiveButton", false);
                    String positiveButton = opt.optString("positiveButton", null);
                    if (positiveButton != null)
                        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // AlertDialog buttons dismiss the dialog by default, so the
                                // DialogDismissed data that follows carries "button":"positive".
                                try { result.put("button", "positive"); } catch (JSONException e) {}
                            }
                        });
                    String negativeButton = opt.optString("negativeButton", null);
                    if (negativeButton != null)
                        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try { result.put("button", "negative"); } catch (JSONException e) {}
                            }
                        });
                    String neutralButton = opt.optString("neutralButton", null);
                    if (neutralButton != null)
                        builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try { result.put("button", "neutral"); } catch (JSONException e) {}
                            }
                        });
                    // The "url" option embeds a full-size AdvancedWebView. Its page gets this
                    // dialog's ThisDialog bridge and an optional "arg" string.
                    String url = opt.optString("url", null);
                    if (url != null) {
                        AdvancedWebView wv = new AdvancedWebView(builder.getContext());
                        wv.setId(WEBVIEW_ID);
                        wv.setStartURL(url);
                        wv.setIsEditor(true);
                        String arg = opt.optString("arg", null);
                        if (arg != null)
                            wv.setArgument(arg);
                        wv.addJavascriptInterface(thisDialog, "_ThisDialog_");
                        thisDialog.webView = wv;
                        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        builder.setView(wv);
                    }
                    JSONArray listArray = opt.optJSONArray("list");
                    if (listArray != null) {
                        // Each entry is read with getString, so numbers in the array are shown as
                        // text.
                        int listSize = listArray.length();
                        CharSequence[] list = new CharSequence[listSize];
                        for (int i = 0; i < listSize; ++i)
                            list[i] = listArray.getString(i);
                        Object checked = opt.opt("checked");
                        final boolean dismissOnItemClick = opt.optBoolean("dismissOnItemClick", false);
                        // With no "checked" option, the list is built as plain items and a tap
                        // only records the index.
                        if (checked == null)
                            builder.setItems(list, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.remove("checked");
                                    // Records the zero-based index of the tapped item. For
                                    // example, tapping the third entry stores "checked":2.
                                    try { result.put("checked", which); } catch (JSONException e) {}
                                    if (dismissOnItemClick)
                                        dialog.dismiss();
                                    else if (disablePositiveButton) {
                                        Button pb = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                        if (pb != null) // if the listener is not set
                                            pb.setEnabled(true);
                                    }
                                }
                            });
                        // The else branch also runs when "checked" is absent, because null is not
                        // a JSONArray. In that case setSingleChoiceItems is called with index -1
                        // after setItems.
                        if (checked instanceof JSONArray) {
                            boolean[] checkedItems = new boolean[listSize];
                            JSONArray array = (JSONArray) checked;
                            int arraySize = array.length();
                            for (int i = 0; i < arraySize; ++i) {
                                // Entries outside 0..listSize-1 or not numeric (optInt gives -1)
                                // are skipped. For example, with three items, [0,5,"x"] pre-checks
                                // only item 0.
                                int n = array.optInt(i, -1);
                                if (n >= 0 && n < listSize)
                                    checkedItems[n] = true;
                            }
                            builder.setMultiChoiceItems(list, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                }
                            });
                        } else {
                            int checkedIndex = opt.optInt("checked", -1);
                            // An index past the end is treated as no selection. For example, with
                            // three items, "checked":3 becomes -1. A missing or non-numeric value
                            // also gives -1.
                            if (checkedIndex >= listSize)
                                checkedIndex = -1;
                            builder.setSingleChoiceItems(list, checkedIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.remove("checked");
                                    try { result.put("checked", which); } catch (JSONException e) {}
                                    if (dismissOnItemClick)
                                        dialog.dismiss();
                                    else if (disablePositiveButton) {
                                        Button pb = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                        if (pb != null) // if the listener is not set
                                            pb.setEnabled(true);
                                    }
                                }
                            });
                        }
                    }
                    // These options are read before create() so the show and dismiss listeners can
                    // capture them as finals.
                    final boolean matchParent = opt.optBoolean("matchParent", false);
                    AlertDialog dialog = builder.create();
                    thisDialog.dialog = dialog;
                    thisDialog.result = result;
                    thisDialog.options = opt;
                    thisDialog.activity = activity;
                    // Width and height are given in dp. Values of 0 or less leave that dimension
                    // unchanged.
                    final int width = opt.optInt("width", -1);
                    final int height = opt.optInt("height", -1);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The embedded page, if any, is notified first with an empty payload.
                            // The host page then receives the full result.
                            if (thisDialog.webView != null)
                                WebViewHelper.fireEventNow("DialogDismissed", "{}", thisDialog.webView);
                            String data = result.toString();
                            WebViewHelper.fireEvent("DialogDismissed", data, webView);
                            // Hiding the keyboard is posted to the host WebView's queue so it runs
                            // after the dismissal. If nothing has focus, a new unattached View
                            // stands in for the focused one.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    View view = activity.getCurrentFocus();
                                    if (view == null)
                                        view = new View(activity);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            });
                        }
                    });
                    // The dialog is registered only at this point, so lookups by name succeed only
                    // after this runnable has run.
                    map.put(name, dialog);
                    JSONObject creationResult = new JSONObject();
                    creationResult.put("name", name);
                    String backgroundName = opt.optString("background", null);
                    // "background": null in the options clears the window background. This check
                    // comes before backgroundName, which optString turns into the text "null" in
                    // that case.
                    final boolean clearBackground = opt.opt("background") == JSONObject.NULL;
                    // Fired as soon as the dialog is built, even when show is false.
                    WebViewHelper.fireEvent("DialogCreated", creationResult.toString(), webView);
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            if (matchParent) {
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                // Copies the current window attributes and stretches both width
                                // and height to fill the parent window.
                                lp.copyFrom(dialog.getWindow().getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                                dialog.show();
                                dialog.getWindow().setAttributes(lp);
                            }
                            if (clearBackground)
                                dialog.getWindow().setBackgroundDrawable(null);
                            else if (backgroundName != null) {
                                // A drawable name that is not found gives 0 and keeps the theme's
                                // background.
                                int background = activity.getResources().getIdentifier(backgroundName, "drawable", activity.getPackageName());
                                if (background != 0)
                                    dialog.getWindow().setBackgroundDrawableResource(background);
                            }
                            // Cleared on every show, so a dialog shown again does not report the
                            // previous button press.
                            result.remove("button");
                            if (disablePositiveButton)
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            // Converts the dp values to pixels for the window. For example, a
                            // width of 300 on a 480 dpi screen becomes 300 × 3 = 900 px.
                            if (width > 0 || height > 0) {
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                Window wnd = dialog.getWindow();
                                lp.copyFrom(wnd.getAttributes());
                                if (width > 0)
                                    lp.width = convertDpToPixels(width);
                                if (height > 0)
                                    lp.height = convertDpToPixels(height);
                                wnd.setAttributes(lp);
                            }
                            if (thisDialog.webView != null)
                                WebViewHelper.fireEventNow("DialogShown", "{}", thisDialog.webView);
                        }
                    });
                    // When show is false, the dialog stays hidden until show(name) is called.
                    if (show)
                        dialog.show();
                } catch (JSONException e) {
                }
            }
        });
    }

    @JavascriptInterface
    public boolean show(final String name) {
        final AlertDialog dialog = map.get(name);
        if (dialog == null)
            return false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean dismiss(final String name) {
        final AlertDialog dialog = map.get(name);
        if (dialog == null)
            return false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean fireEvent(final String name, final String data) {
        final AlertDialog dialog = map.get(name);
        if (dialog == null)
            return false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView w = dialog.findViewById(WEBVIEW_ID);
                if (w != null)
                    WebViewHelper.fireEvent(name, data, w);
            }
        });
        return true;
    }

    public static int convertDpToPixels(float dp) {
        // Scales by densityDpi / 160 from the system display metrics. For example, 24 dp at 420
        // dpi is 24 × 2.625 = 63 px.
        return Math.round(dp* ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
