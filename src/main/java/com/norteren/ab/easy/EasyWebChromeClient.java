/*
 * Supplies the browser UI a WebView can't show on its own: JavaScript alert, confirm and prompt
 * dialogs, site permission and geolocation prompts, a file chooser, full-screen custom views, load
 * progress and console messages. Every dialog is built by createDialogBuilder, so a theme named
 * through setAlertTheme applies to all of them. The file chooser runs through the shared Easy
 * object: it registers an onActivityResult handler on easy.events, starts the picker from
 * easy.activity and answers the WebView once the matching result arrives. Full-screen state is
 * saved in fields by onShowCustomView and put back by onHideCustomView, so the two calls must come
 * in pairs.
 */
package com.norteren.ab.easy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.norteren.ab.Console;
import com.norteren.ab.Utils;
import com.norteren.easy.R;

public class EasyWebChromeClient extends WebChromeClient {
    public final WebView webView;
    public final Easy easy;

    public EasyWebChromeClient(Easy easy, WebView webView) {
        this.webView = webView;
        this.easy = easy;
    }

    /**
     * Style resource id for dialogs; 0 means the default theme, and getIdentifier also returns 0
     * for a style name that doesn't exist, so an unknown name falls back to the default.
     */
    private int alertThemeId;

    /**
     * Callable from page script when this object is registered as a JavaScript interface; the name
     * is looked up among the style resources of the app's own package.
     */
    @JavascriptInterface
    public void setAlertTheme(String name) {
        alertThemeId = webView.getResources().getIdentifier(
                name, "style", webView.getContext().getPackageName());
    }

    /**
     * Title for JavaScript alert dialogs only; null leaves them untitled, and confirm and prompt
     * dialogs never use it.
     */
    private String alertTitle;

    @JavascriptInterface
    public void setAlertTitle(String title) {
        alertTitle = title;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        com.norteren.app.WebView.updateProgress(webView, newProgress);
    }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String types[] = fileChooserParams.getAcceptTypes();
            if (types != null && types.length != 0 && types[0] != null && types[0].length() != 0)
                intent.setType(types[0]);
            else
                intent.setType("*/*");
            boolean multiple = (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            if (multiple)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Fixed request code that ties the activity result back to this chooser; results
            // carrying any other code are ignored and the handler returns null.
            final int requestCode = 3453;
            easy.events.addHandler("onActivityResult", new Events.Handler() {
                @Override
                public Object onEvent(String what, Object... args) {
                    // Event arguments are expected in onActivityResult order: request code, result
                    // code, then the result Intent.
                    int requestCode2 = (int)args[0];
                    int resultCode = (int)args[1];
                    Intent data = (Intent)args[2];
                    if (requestCode2 == requestCode) {
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            // Multi-pick results come back in ClipData; when it is absent, as when
                            // a single file is picked, the code falls through to the single Uri in
                            // getData.
                            if (multiple) {
                                ClipData clipData = data.getClipData();
                                if (clipData != null) {
                                    int count = clipData.getItemCount();
                                    Uri uris[] = new Uri[count];
                                    for (int i = 0; i < count; i++) {
                                        uris[i] = clipData.getItemAt(i).getUri();
                                    }
                                    filePathCallback.onReceiveValue(uris);
                                    return null;
                                }
                            }
                            if (data != null && data.getData() != null) {
                                Uri uris[] = new Uri[1];
                                uris[0] = data.getData();
                                filePathCallback.onReceiveValue(uris);
                            } else {
                                // An OK result without a Uri is reported as no selection.
                                filePathCallback.onReceiveValue(null);
                            }
                            return null;
                        } else {
                            // Cancelled or failed picks still answer the callback, with null, so
                            // the page sees no file.
                            filePathCallback.onReceiveValue(null);
                            return null;
                        }
                    } else return null;
                }
            }, true);
            easy.activity.startActivityForResult(Intent.createChooser(intent, "Choose File"),
                    requestCode);
            // True tells the WebView this client owns filePathCallback and will answer it later.
            return true;
        }
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // This text is built only for the log, with each resource prefixed by "; ".
        String message = "";
        String res[] = request.getResources();
        if (res != null)
            for (int i = 0; i < res.length; i++)
                message += "; " + res[i];
        Log.i("EasyWebChromeClient", "onPermissionRequest: " + message);
        try {
            showPermissionRequestDialog(request);
        } catch (Throwable e) {
            Log.e("EasyWebChromeClient", "onPermissionRequest", e);
            // Any failure while building or showing the dialog denies the request, so the page
            // isn't left waiting.
            request.deny();
        }
    }

    private void showPermissionRequestDialog(final PermissionRequest request) {
        final String res[] = request.getResources();
        StringBuilder text = new StringBuilder();
        // Resources are listed one per line; a null list leaves the dialog message empty.
        if (res != null)
            for (int i = 0; i < res.length; i++) {
                if (i > 0) text.append('\n');
                text.append(res[i]);
            }
        AlertDialog.Builder alertDialogBuilder = createDialogBuilder();
        // String.valueOf turns a null origin into the text null instead of failing.
        alertDialogBuilder.setTitle(String.valueOf(request.getOrigin()));
        alertDialogBuilder.setMessage(text.toString());
        alertDialogBuilder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Allow grants every resource the page asked for; there is no per-resource choice.
                request.grant(res);
            }
        });
        alertDialogBuilder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.deny();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // A Back press or a tap outside cancels the dialog, which counts as Deny.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                request.deny();
            }
        });
        alertDialog.show();
    }
    /**
     * Both outputs are on: useLog writes console messages to logcat, and useConsole also passes
     * them to the app Console when it is active.
     */
    private boolean useLog = true;
    private boolean useConsole = true;

    /**
     * The geolocation dialog currently on screen, kept so onGeolocationPermissionsHidePrompt can
     * close it; the dismiss listener sets it back to null.
     */
    private AlertDialog geolocationDialog;

    @Override
    public void onGeolocationPermissionsShowPrompt(
            final String origin, final GeolocationPermissions.Callback callback)
    {
        Log.i("EasyWebChromeClient", "onGeolocationPermissionsShowPrompt origin=" + origin);
        try {
            showGeolocationPermissionDialog(origin, callback, 0);
        } catch (Throwable e) {
            Log.e("EasyWebChromeClient", "onGeolocationPermissionsShowPrompt", e);
            // Arguments are origin, allow and retain: a failed dialog denies without remembering,
            // so the site can ask again.
            callback.invoke(origin, false, false);
        }
    }

    public void showGeolocationPermissionDialog(
            final String origin, final GeolocationPermissions.Callback callback,
            int dialogMessageId)
    {
        // Any id of 0 or less stands for the default geolocation question.
        if (dialogMessageId <= 0)
            dialogMessageId = R.string.geolocation_permission_question;
        AlertDialog.Builder alertDialogBuilder = createDialogBuilder();
        alertDialogBuilder.setTitle(origin);
        alertDialogBuilder.setMessage(dialogMessageId);
        alertDialogBuilder.setPositiveButton(R.string.geolocation_permission_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both answers pass retain true, so the choice is kept for later requests from
                // that origin.
                callback.invoke(origin, true, true);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.geolocation_permission_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, false, true);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling counts as a remembered denial, the same as Deny.
                callback.invoke(origin, false, true);
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                geolocationDialog = null;
            }
        });
        alertDialog.show();
        geolocationDialog = alertDialog;
    }

    @Override
    public void onGeolocationPermissionsHidePrompt(){
        if (geolocationDialog != null) {
            try {
                // Cancelling fires the cancel listener, which denies through the callback, and
                // then the dismiss listener; errors are ignored and the field is cleared either
                // way.
                geolocationDialog.cancel();
            } catch (Throwable e) {}
            geolocationDialog = null;
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (useLog)
            Log.i("EasyWebChromeClient", "Console message:" + consoleMessage.sourceId() +
                    ":" + consoleMessage.lineNumber() + ": " + consoleMessage.message());
        if (useConsole) {
            Console console = Console.getInstance(easy.appContext);
            if (console.isActive()) {
                // The entry name of the WebView's id becomes the label: com.example:id/web becomes
                // web after split("/")[1].
                String resId = easy.resources.getResourceName(webView.getId());
                if (resId == null) resId = "(unknown)";
                else resId = resId.split("/")[1];
                console.output(resId, consoleMessage.sourceId(),
                        consoleMessage.lineNumber(), consoleMessage.message());
            }
        }
        // Returning true marks the message as handled, so the WebView does not log it itself.
        return true;
    }

    private AlertDialog.Builder createDialogBuilder() {
        if (alertThemeId != 0)
            return new AlertDialog.Builder(webView.getContext(), alertThemeId);
        else
            return new AlertDialog.Builder(webView.getContext());
    }

    /**
     * Shared by the alert, confirm and prompt dialogs: it is cleared when each opens and set once
     * the user confirms, so the dismiss listener sends cancel only when nothing was confirmed.
     */
    private boolean resultOk;

    @Override
    public boolean onJsAlert(
            final WebView view, String url, String message, final JsResult result)
    {
        resultOk = false;
        AlertDialog.Builder dialogBuilder = createDialogBuilder();
        if (alertTitle != null)
            dialogBuilder.setTitle(alertTitle);
        dialogBuilder.setMessage(message);
        // Close confirms; leaving any other way, such as Back, ends in cancel through the dismiss
        // listener.
        dialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultOk = true;
                dialog.dismiss();
                result.confirm();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!resultOk)
                    result.cancel();
            }
        });
        // show can throw BadTokenException when the activity window is no longer valid; it is
        // swallowed and true is still returned.
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {}
        // True tells the WebView this client will answer result itself.
        return true;
    }

    @Override
    public boolean onJsConfirm(
            final WebView view, String url, String message, final JsResult result)
    {
        resultOk = false;
        AlertDialog.Builder dialogBuilder = createDialogBuilder();
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultOk = true;
                result.confirm();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!resultOk)
                    result.cancel();
            }
        });
        // A tap outside won't close the dialog, so only the buttons or Back can end it.
        alertDialog.setCanceledOnTouchOutside(false);
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {}
        return true;
    }

    @Override
    public boolean onJsPrompt(
            final WebView view, String url, String message, String defaultValue, final JsPromptResult result)
    {
        resultOk = false;
        AlertDialog.Builder dialogBuilder = createDialogBuilder();
        dialogBuilder.setMessage(message);
        // Prompt input field, prefilled with the page's default value; its text is what OK
        // returns.
        final EditText ed = new EditText(view.getContext());
        ed.setText(defaultValue);
        dialogBuilder.setView(ed);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultOk = true;
                result.confirm(ed.getText().toString());
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!resultOk)
                    result.cancel();
            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {}
        return true;
    }

    /**
     * Full-screen state: the custom view and its callback, plus the orientation, root view
     * visibility and system UI flags that onHideCustomView restores.
     */
    private View fullScreenView;
    private CustomViewCallback fullScreenCallback;
    private int fullScreenSaveOrientation;
    private int fullScreenSaveVisibility;
    private int fullScreenSaveSystemVisibility;

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        fullScreenCallback = callback;
        fullScreenView = view;
        Activity activity = Utils.toActivity(webView.getContext());
        // The old orientation is saved before landscape is forced, so it can be put back.
        fullScreenSaveOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Window w = activity.getWindow();
        View decorView = w.getDecorView();
        // The saved flags let onHideCustomView restore the bars; the new flags hide the status and
        // navigation bars and lay content out beneath them.
        fullScreenSaveSystemVisibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Hide the regular content and put the full screen view in front of it
        ViewGroup contentView = w.getDecorView().findViewById(android.R.id.content);
        // Child 0 is taken as the activity's own root view; the full-screen view is inserted at
        // index 0, so it becomes child 0 while shown and the hidden root moves to index 1.
        fullScreenSaveVisibility = contentView.getChildAt(0).getVisibility();
        contentView.getChildAt(0).setVisibility(View.GONE);
        fullScreenView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(fullScreenView, 0);
    }

    @Override
    public void onHideCustomView() {
        // Undoes the layout only when a custom view is showing, so a stray hide call changes
        // nothing here.
        if (fullScreenView != null) {
            Activity activity = Utils.toActivity(webView.getContext());
            Window w = activity.getWindow();
            View decorView = w.getDecorView();
            decorView.setSystemUiVisibility(fullScreenSaveSystemVisibility);
            ViewGroup contentView = w.getDecorView().findViewById(android.R.id.content);
            // Removing the custom view at index 0 brings the original root back to index 0 before
            // its visibility is restored.
            contentView.removeViewAt(0);
            contentView.getChildAt(0).setVisibility(fullScreenSaveVisibility);
            activity.setRequestedOrientation(fullScreenSaveOrientation);
            fullScreenView = null;
        }
        if (fullScreenCallback != null) {
            // The field is cleared before calling back, so a nested onHideCustomView from
            // onCustomViewHidden won't call it a second time.
            CustomViewCallback callback = fullScreenCallback;
            fullScreenCallback = null;
            callback.onCustomViewHidden();
        }
    }
}
