package com.norteren.ab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class WVClient extends WebViewClient {
    /**
     * Used to start the external chooser, to build the HTTP auth and crash dialogs, and to look up
     * string resources.
     */
    private Context context;
    /**
     * When false, http and https links are also sent to the external chooser instead of loading in
     * place.
     */
    private boolean allowExternalURLs = false;
    private String[] hosts;

    public interface OnPageChangeListener {
        void onPageLoadStarted(WebView view, String currentAddress);
        void onPageLoadFinished(WebView view, String currentAddress);
    }

    /**
     * Called in the order added; the list accepts duplicates, and a listener added twice is called
     * twice per event.
     */
    private final ArrayList<OnPageChangeListener> pageChangeListeners = new ArrayList<OnPageChangeListener>();
    /**
     * Details of the last main-frame error, kept until resetError; an errorCode of 0 means none is
     * recorded.
     */
    private int errorCode;
    private String errorMessage;
    private String failingUrl;
    private boolean ignoreSslErrors;

    public WVClient(Context context) {
        this.context = context;
        // the Assets class is optional; without it assets are read through the AssetManager
        try {
            // newInstance needs a public no-argument constructor; any failure, including an absent
            // class, leaves assets null.
            assets = (AssetAccess) Class.forName(ASSETS_CLASS).newInstance();
        } catch (Exception e) {
            Log.e("WVClient", "error obtaining assets", e);
        }
    }

    public void setAllowExternalURLs(boolean allowExternalURLs) {
        this.allowExternalURLs = allowExternalURLs;
    }

    public void setAllowedHosts(String[] hosts) {
        this.hosts = hosts;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself; true means it was handled here.
        boolean network = url.startsWith("http:") || url.startsWith("https:");

        if (allowExternalURLs && network)
            return false;

        // Local schemes always load in place. Everything else, including http and https when
        // external URLs are not allowed and schemes such as mailto:, is offered to other apps.
        if (url.startsWith("file:") || url.startsWith("data:") || url.startsWith("content:")) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        Intent chooser=Intent.createChooser(intent, "Choose Browser");
        try {
          context.startActivity(chooser);
        } catch(Throwable e) {
            Log.e("WVClient", "error", e);
        }
        // True even when starting the chooser failed, so the WebView never loads such a URL
        // itself.
        return true;
    }

    private static final String ASSETS_CLASS = "com.norteren.ab.Assets";
    private AssetAccess assets;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        final String prefix = "file:///assets/";
        if (url.startsWith(prefix)) {
            try {
                String f = url.substring(prefix.length());
                f = URLDecoder.decode(f, "UTF-8");
                InputStream is = null;
                String mime = "text/html";
                int k = f.lastIndexOf('.');
                // No dot, or a dot only as the first character, keeps text/html; otherwise the
                // type comes from the extension lookup, which gives null for extensions it does
                // not know.
                if (k > 0) {
                    String t = f.substring(k + 1);
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(t);
                }
                is = openAsset(view.getContext(), f);
                return new WebResourceResponse(mime, null, is);
            } catch (Throwable t) {
                Log.e("WVClient", "error opening asset", t);
            }
        }
        return null;
    }

    private InputStream openAsset(Context context, String asset) throws IOException {
        // The reflected AssetAccess takes precedence; the AssetManager is used only when it could
        // not be created.
        if (assets != null)
            return assets.open(context, asset);
        AssetManager am = context.getAssets();
        return am.open(asset);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        for (OnPageChangeListener p : pageChangeListeners)
            p.onPageLoadStarted(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (OnPageChangeListener p : pageChangeListeners)
            p.onPageLoadFinished(view, url);
    }

    public void addPageListener(OnPageChangeListener p) {
        pageChangeListeners.add(p);
    }

    public void removePageListener(OnPageChangeListener p) {
        pageChangeListeners.remove(p);
    }

    @Override
    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
        // When the flag is set the handler is cancelled, which stops the load; otherwise the
        // default handling applies.
        if (ignoreSslErrors) {
		handler.cancel();
	} else 
		super.onReceivedSslError(view, handler, error);
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
	this.ignoreSslErrors = ignoreSslErrors;
    }

    @Override
    public void onReceivedError (WebView view, int errorCode,
            String description, String failingUrl) {
        // Older callback that receives the error as an int code; unlike the request-based overload
        // it leaves errorMessage unchanged.
        Log.i("WVClient", "onReceivedError: errorCode=" + errorCode + ", url=" + failingUrl + ", description=" + description);
        // This cast requires the client to be attached to an AdvancedWebView; a failure inside the
        // event block is swallowed so the error page still loads.
        AdvancedWebView awv = (AdvancedWebView) view;
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", errorCode);
            jo.put("url", failingUrl);
            // The page's event detail is a JSON object holding the numeric code and the failing
            // URL.
            awv.getJSActivity().fireEvent("pageLoadFailed", jo.toString());
        } catch(Throwable e) {}
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
        try {
            // The asset is opened and closed only to check that error.html exists; if it does not,
            // the default error handling runs instead.
            InputStream f = openAsset(view.getContext(), "error.html");
            f.close();
            view.goBack();
            view.loadUrl("file:///assets/error.html");
        } catch(Throwable e) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }


    @Override
    public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {

        // Errors in subresources such as images or scripts get default handling only; only
        // main-frame failures are recorded and replace the page.
        if (!request.isForMainFrame()) {
            super.onReceivedError(view, request, error);
            return;
        }
        int errorCode = error.getErrorCode();
        CharSequence description = error.getDescription();
        // Concatenation turns a null URL into the text null instead of throwing.
        String failingUrl = "" + request.getUrl();
        Log.i("WVClient", "onReceivedError: errorCode=" + errorCode + ", url=" + failingUrl + ", description=" + description);
        AdvancedWebView awv = (AdvancedWebView) view;
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", errorCode);
            jo.put("url", failingUrl);
            awv.getJSActivity().fireEvent("pageLoadFailed", jo.toString());
        } catch(Throwable e) {}
        this.errorCode = errorCode;
        this.errorMessage = description == null ? null : description.toString();
        this.failingUrl = failingUrl;
        try {
            InputStream f = openAsset(view.getContext(), "error.html");
            f.close();
            view.goBack();
            view.loadUrl("file:///assets/error.html");
        } catch(Throwable e) {
            super.onReceivedError(view, request, error);
        }
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }


    public String getFailingUrl() {
        return this.failingUrl;
    }

    /**
     * Returns the getters to their no-error state: code 0, and null URL and message.
     */
    public void resetError() {
        this.errorCode = 0;
        this.failingUrl = null;
        this.errorMessage = null;
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        Log.i("WVClient", "onReceivedHttpAuthRequest host=" + host + ", realm=" + realm);
        // Credentials saved by an earlier successful dialog are reused without asking whenever the
        // handler allows it.
        if (handler.useHttpAuthUsernamePassword()) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null) {
                handler.proceed(credentials[0], credentials[1]);
                Log.i("WVClient", "onReceivedHttpAuthRequest proceed with old credentials");
                return;
            }
        }
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        // Texts come from string resources found by name, with built-in defaults; a resource set
        // to an empty string hides that title, message, hint or label.
        String title = getStringByName("http_auth_title", "Sign in");
        if (title.length() != 0) b.setTitle(title);
        // The message defaults to the host itself; a resource may contain {host}, which is
        // replaced with the host name.
        String msg = getStringByName("http_auth_message", host);
        if (msg.length() != 0) b.setMessage(msg.replace("{host}", host));
        LinearLayout p = new LinearLayout(context);
        p.setOrientation(LinearLayout.VERTICAL);
        int pa = toPix(10);
        p.setPadding(pa, pa, pa, pa);
        TextView uLab;
        String uLabel = getStringByName("http_auth_username_label", "");
        if (uLabel.length() != 0) {
            uLab = new TextView(context);
            uLab.setText(uLabel);
            p.addView(uLab);
        }
        final EditText nameEdit = new EditText(context);
        String uHint = getStringByName("http_auth_username_hint", "User Name");
        if (uHint.length() != 0) nameEdit.setHint(uHint);
        p.addView(nameEdit);
        TextView pLab;
        String pLabel = getStringByName("http_auth_password_label", "");
        if (pLabel.length() != 0) {
            // A 20 dp spacer separates the user name field from the password label and is added
            // only when that label is shown.
            View empty = new View(context);
            empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    toPix(20)));
            p.addView(empty);
            pLab = new TextView(context);
            pLab.setText(pLabel);
            p.addView(pLab);
        }
        final EditText passEdit = new EditText(context);
        String pHint = getStringByName("http_auth_password_hint", "Password");
        if (pHint.length() != 0) passEdit.setHint(pHint);
        passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        p.addView(passEdit);
        b.setView(p);
        b.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel rather than dismiss, so the cancel listener below runs and
                        // cancels the request; the back key takes the same path.
                        dialog.cancel();
                    }});
        b.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String name = nameEdit.getText().toString();
                        String pass = passEdit.getText().toString();
                        // Credentials are stored for this host and realm before proceeding, which
                        // lets the check at the top reuse them next time.
                        view.setHttpAuthUsernamePassword(host, realm, name, pass);
                        handler.proceed(name, pass);
                        dialog.dismiss();
                    }});

        b.setOnCancelListener(new AlertDialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.cancel();
            }
        });
        AlertDialog dialog = b.create();
        dialog.show();
    }


    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true keeps the app process alive after the renderer dies; the user is asked to
        // restart instead.
        showCrashDialog();
        return true;
    }

    private void showCrashDialog() {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle("WebView Crash");
            b.setMessage("Please restart the app.");
            b.setPositiveButton("OK", null);
            AlertDialog dialog = b.create();
            dialog.show();
        } catch (Throwable t) {
            // If even the dialog cannot be shown, the process kills itself.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private int toPix(int dp) {
        DisplayMetrics md = context.getResources().getDisplayMetrics();
        // Integer dp-to-pixel conversion against the 160 dpi baseline: at 480 dpi, 10 dp gives 10
        // * 480 / 160 = 30 px, and fractions are truncated.
        return dp * md.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    private String getStringByName(String name, String def) {
        try {
            Resources res = context.getResources();
            int id = res.getIdentifier(name, "string", context.getPackageName());
            // An unknown name gives id 0 and the default; any lookup error also yields the
            // default.
            if (id <= 0) return def;
            return res.getString(id);
        } catch(Throwable t) {
            return def;
        }
    }
}
