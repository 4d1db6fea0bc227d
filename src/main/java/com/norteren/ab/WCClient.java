/*
 * Drives the browser-side UI for an AdvancedWebView: JavaScript alert, confirm and prompt dialogs,
 * page load progress, file picking, permission and geolocation prompts, and full-screen custom
 * views. Each dialog handler builds an AlertDialog through createDialogBuilder so the web view's
 * alert theme applies. The WebView's pending result is answered either from a button or, when the
 * dialog is dismissed without a choice, from its dismiss listener. File picking routes the
 * activity result back through a temporary listener registered on the hosting activity.
 * Full-screen mode saves orientation, system UI flags and content visibility in fields that
 * onHideCustomView later restores.
 */
package com.norteren.ab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WCClient extends WebChromeClient {
    // the string contains the name of progress bar
    // if null, no progress bar will be shown
    private String loadProgressBar;

    // the result may be Confirmed or Cancelled
    private boolean resultOk = false;

    /**
     * Non-null only while a view from onShowCustomView is shown; onHideCustomView uses it to
     * decide whether there is any layout to undo.
     */
    private View fullScreenView;

    /**
     * Held until onHideCustomView, which clears it before calling onCustomViewHidden, so a second
     * hide call does not call it again.
     */
    private CustomViewCallback fullScreenCallback;

    /**
     * Saved by onShowCustomView and put back by onHideCustomView: the decor view's system UI
     * flags, the visibility of the activity's original content view, and the requested
     * orientation.
     */
    private int fullScreenSaveSystemVisibility;
    private int fullScreenSaveVisibility;
    private int fullScreenSaveOrientation;

    /**
     * Title for alert() dialogs only; set it to null to show them without a title. Confirm and
     * prompt dialogs never get a title.
     */
    public String alertTitle = "Alert";

    private final AdvancedWebView webView;

    public WCClient(AdvancedWebView theWebView) {
        webView = theWebView;
    }

    /** createDialogBuilder
     *
     * method to create alert builder with the web view's alert theme,
     * if one is set.
     *
     * */
    private AlertDialog.Builder createDialogBuilder(){
        // A zero alertThemeId means no theme is set, so the context's default dialog theme is
        // used.
        AlertDialog.Builder d;
        if (webView.alertThemeId != 0)
            d = new AlertDialog.Builder(webView.getContext(), webView.alertThemeId);
        else
            d = new AlertDialog.Builder(webView.getContext());
        return d;
    }


    public void setLoadProgressBar(String loadProgressBar) {
        this.loadProgressBar = loadProgressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The progress bar is looked up by resource name on every update, so the name can be set
        // or changed at any time; an unknown name gives id 0 and nothing happens.
        if (loadProgressBar != null) {
            Activity a = Utils.toActivity(view.getContext());
            Resources r = a.getResources();

            int id = r.getIdentifier(loadProgressBar, "id", a.getPackageName());
            if (id > 0) {
               View v = a.findViewById(id);
               if (v != null && v instanceof ProgressBar) {
                   ProgressBar pv = (ProgressBar)v;
                   pv.setProgress(newProgress);
                   // Hidden at both ends of a load: 0 and 100 hide the bar, while for example 45
                   // shows it filled to 45.
                   if (newProgress == 0 || newProgress == 100)
                       pv.setVisibility(View.INVISIBLE);
                   else
                       pv.setVisibility(View.VISIBLE);
               }
            }
        }
    }


    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // resultOk is shared by all three JS dialogs, so it is reset here. A confirming button
        // sets it before the dialog is dismissed, and the dismiss listener then cancels the result
        // only when nothing confirmed it, as when the dialog is closed with the back key.
        resultOk = false;
        AlertDialog.Builder b = createDialogBuilder();
        String t = alertTitle;
        if (t != null) b.setTitle(t);
        b.setMessage(message);
        b.setPositiveButton("Close", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                resultOk = true;
                dialog.dismiss();
                result.confirm();
            }
        });

        AlertDialog dialog = b.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!resultOk) result.cancel();
            }
        });
        dialog.show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Touching outside is disabled below, so this dialog ends through OK, Cancel or the back
        // key; a back-key dismissal reaches the dismiss listener and cancels.
        resultOk = false;
        AlertDialog.Builder b = createDialogBuilder();
        b.setMessage(message);
        b.setPositiveButton("OK",new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                resultOk = true;
                result.confirm();
            }
        });
        b.setNegativeButton("Cancel",new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });
        AlertDialog dialog = b.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!resultOk) result.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return true;
    }


    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                              final JsPromptResult result) {
        resultOk = false;
        AlertDialog.Builder b = createDialogBuilder();
        b.setMessage(message);

        // The prompt's default value is preloaded into the field; OK returns whatever text is in
        // it at that moment, which may be empty.
        final EditText ed = new EditText(view.getContext());
        ed.setText(defaultValue);

        b.setView(ed);
        b.setPositiveButton("OK",new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                resultOk = true;
                result.confirm(ed.getText().toString());
            }
        });
        b.setNegativeButton("Cancel",new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });
        AlertDialog dialog = b.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!resultOk) result.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return true;

    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks every console message as handled here after passing it to the web
        // view.
        webView.onConsoleMessage(consoleMessage);

        return true;
    }

    @Override
    public void onReceivedTitle (WebView view, String title) {
        // Titles are forwarded only when the view is an AdvancedWebView; other views are ignored.
        if (view instanceof AdvancedWebView) {
            AdvancedWebView aw = (AdvancedWebView)view;
            aw.onTitleChanged(title);
        }
    }

    private boolean tolog;

    public void setConsoleOutputToLog(boolean tolog) {
        this.tolog = tolog;
    }

    private Uri copyResult(Activity a, Uri u) {
        try {
            Log.i("WCClient", "uri=" + u.toString());
            File f = File.createTempFile("ActRes",null);
            ContentResolver cr = a.getContentResolver();
            InputStream is = cr.openInputStream(u);
            OutputStream os = new FileOutputStream(f);
            IOUtils.copyStream(is, os);
            return Uri.fromFile(f);
        } catch (IOException e) {
            Log.e("WCClient", "error", e);
            return null;
        }
    }

    @Override
    public boolean onShowFileChooser(
            final WebView webView, final ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {

        // The hosting activity must implement ActivityEventProvider, or this cast throws a
        // ClassCastException.
        Activity a = Utils.toActivity(this.webView.getContext());
        final ActivityEventProvider activityEventProvider = (ActivityEventProvider)a;
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);

        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);

        String[] types = fileChooserParams.getAcceptTypes();
        if (types != null && types.length != 0 && types[0] != null && types[0].length() != 0) {
            getContentIntent.setType(types[0]);
        } else {
            getContentIntent.setType("*/*");
        }
        final boolean isMultiple = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        if (isMultiple)
            getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // Request code shared between startActivityForResult below and the listener, which ignores
        // results carrying any other code.
        final int REQUEST_CODE = 3453;

        activityEventProvider.addActivityEventListener(new ActivityEventListener() {
            // Set once a value has been delivered for the matching request, so the single-item
            // branch below is skipped after a multi-select delivery.
            boolean done = false;
            @Override
            public void onActivityResult(Activity a, int requestCode, int resultCode, Intent intent) {
                if (requestCode == REQUEST_CODE) {
                    // With multiple selection the picks arrive as ClipData; a single pick may come
                    // only through getData, which the branch below handles.
                    if (isMultiple && intent != null) {
                        ClipData c = intent.getClipData();
                        if (c != null) {
                            int n = c.getItemCount();
                            Uri[] uris = new Uri[n];
                            for (int i=0; i < n; i++) {
                                uris[i] = c.getItemAt(i).getUri();
                            }
                            filePathCallback.onReceiveValue(uris);
                            done = true;
                        }
                    }
                    if (done) {
                        // the picks were delivered from the ClipData above
                    } else if (intent == null || intent.getData() == null)
                        filePathCallback.onReceiveValue(null);
                    else {
                        Uri[] uris = new Uri[1];
                        uris[0] = intent.getData();
                        filePathCallback.onReceiveValue(uris);
                    }
                    done = true;

                    // The listener removes itself by posting to the view, so the removal happens
                    // after this callback returns rather than from inside the provider's own call
                    // into it.
                    final ActivityEventListener listener = this;
                    WCClient.this.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            activityEventProvider.removeActivityEventListener(listener);
                        }
                    });
                }
            }
            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {}
            @Override
            public void onNewIntent(Activity activity, Intent intent) {}
            @Override
            public void onActivityPause(Activity activity) {}
            @Override
            public void onActivityResume(Activity activity) {}
            @Override
            public void onActivityDestroy(Activity activity) {}
        });

        // The listener is registered before the chooser starts, so it is in place when the result
        // comes back; returning true tells the WebView that the callback will be answered.
        a.startActivityForResult(
                Intent.createChooser(getContentIntent, "Choose File"),
                REQUEST_CODE
        );
        return true;

    }

    /**
     * Only file: origins count as local; a null origin or any other scheme is not local.
     */
    private static boolean isLocalOrigin(Uri origin) {
        return origin != null && "file".equals(origin.getScheme());
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        String[] resources = request.getResources();
        String resourcesStr = "";
        String resourcesList = "";
        // resourcesStr becomes a log line such as "; a; b", while resourcesList puts each resource
        // on its own line for the dialog text.
        if (resources != null) {
            for (int i = 0; i < resources.length; i++) {
                resourcesStr += "; " + resources[i];
                resourcesList += "\n" + resources[i];
            }
        }

        Log.i("WCClient", "onPermissionRequest: " + resourcesStr);
        Uri origin = request.getOrigin();
        // Pages loaded from file: get every requested resource without a prompt.
        if (isLocalOrigin(origin)) {
            request.grant(request.getResources());
            return;
        }

        // A one-element array so the anonymous listeners can set the flag; a button click sets it
        // before the dialog dismisses, so the dismiss listener denies only when no button
        // answered.
        final boolean[] answered = {false};
        AlertDialog.Builder b = createDialogBuilder();
        b.setMessage(origin + " requests access to:" + resourcesList);
        b.setPositiveButton("Allow", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                answered[0] = true;
                request.grant(request.getResources());
            }
        });
        b.setNegativeButton("Deny", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                answered[0] = true;
                request.deny();
            }
        });
        AlertDialog dialog = b.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!answered[0]) {
                    answered[0] = true;
                    request.deny();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        Log.i("WCClient", "onGeolocationPermissionsShowPrompt origin=" + origin);
        if (origin != null && isLocalOrigin(Uri.parse(origin))) {
            // Local origins are allowed and retained (third argument true); answers from the
            // dialog below are not retained, so remote origins are asked again next time.
            callback.invoke(origin, true, true);
            return;
        }

        final boolean[] answered = {false};
        AlertDialog.Builder b = createDialogBuilder();
        b.setMessage(origin + " requests access to your location.");
        b.setPositiveButton("Allow", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                answered[0] = true;
                callback.invoke(origin, true, false);
            }
        });
        b.setNegativeButton("Deny", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                answered[0] = true;
                callback.invoke(origin, false, false);
            }
        });
        AlertDialog dialog = b.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!answered[0]) {
                    answered[0] = true;
                    callback.invoke(origin, false, false);
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        fullScreenCallback = callback;
        fullScreenView = view;

        Activity activity = Utils.toActivity(webView.getContext());

        // The requested orientation is saved before landscape is forced, so onHideCustomView can
        // restore it.
        fullScreenSaveOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Window w = activity.getWindow();
        View decorView = w.getDecorView();
        fullScreenSaveSystemVisibility = decorView.getSystemUiVisibility();

        // Hides the navigation and status bars and lays content out behind them; the previous
        // flags were saved just above.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);


        ViewGroup cont = w.getDecorView().findViewById(android.R.id.content);
        // The activity's original content is expected at child 0. It is hidden, not removed, and
        // the full-screen view is inserted in front of it at index 0, which moves the original
        // content to index 1.
        fullScreenSaveVisibility = cont.getChildAt(0).getVisibility();
        cont.getChildAt(0).setVisibility(View.GONE);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.MATCH_PARENT));
        cont.addView(view,0);

    }

    @Override
    public void onHideCustomView() {
        // With no shown view no layout is restored, but a pending callback is still answered
        // below.
        if (fullScreenView != null) {
            Activity activity = Utils.toActivity(webView.getContext());
            Window w = activity.getWindow();
            w.getDecorView().setSystemUiVisibility(fullScreenSaveSystemVisibility);
            ViewGroup cont = w.getDecorView().findViewById(android.R.id.content);
            // Index 0 holds the view added by onShowCustomView, so removing it brings the original
            // content back to index 0 before its saved visibility is restored.
            cont.removeViewAt(0);
            cont.getChildAt(0).setVisibility(fullScreenSaveVisibility);
            fullScreenView = null;

            activity.setRequestedOrientation(fullScreenSaveOrientation);
        }


        if (fullScreenCallback != null) {
            // The field is cleared before calling back, so a call to onHideCustomView made from
            // inside the callback finds nothing left to answer.
            CustomViewCallback callback = fullScreenCallback;
            fullScreenCallback = null;
            callback.onCustomViewHidden();
        }
    }
}
