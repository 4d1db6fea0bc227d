/*
 * Hands a WebView's download requests to the system DownloadManager. onDownloadStart turns away
 * any URL that isn't http or https with a toast. Otherwise it picks a file name, taking a quoted
 * filename in Content-Disposition first and URLUtil.guessFileName second. It then enqueues a
 * request that saves into the public Downloads directory, shows a completion notification and
 * sends the page's cookies and user agent.
 */
package com.norteren.ab.easy;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;

public class EasyDownloadListener implements DownloadListener {
    private final WebView webView;

    public EasyDownloadListener(WebView webView) {
        this.webView = webView;
    }

    /**
     * Asks the package manager whether the WebView's own app package holds the given permission.
     */
    private boolean havePermission(String permission) {
        int res = webView.getContext().getPackageManager().checkPermission(
                permission, webView.getContext().getPackageName());
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onDownloadStart(
            final String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength)
    {
        Context context = webView.getContext();
        String urlLower = url.toLowerCase();
        if (!(urlLower.startsWith("http:") || urlLower.startsWith("https:")))
            Toast.makeText(context.getApplicationContext(),
                    "Can only download from http: and https: URLs", Toast.LENGTH_LONG).show();
        else {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            Log.i("EasyDownloadListener", "contentDisposition=" + contentDisposition);
            String name = null;
            if (contentDisposition != null) {
                String pat = "filename=\"";
                // Only the quoted form is parsed: for attachment; filename="a b.pdf" start is the
                // index just after the opening quote and end is the next quote, giving a b.pdf
                // with its space; an unquoted filename=a.pdf logs "pat not found" and leaves the
                // name to the guess below.
                final int pos = contentDisposition.indexOf(pat);
                if (pos >= 0) {
                    final int start = pos + pat.length();
                    final int end = contentDisposition.indexOf('"', start + 1);
                    if (end > start)
                        name = contentDisposition.substring(start, end);
                    else Log.i("EasyDownloadListener", "pat end not found");
                } else Log.i("EasyDownloadListener", "pat not found");
            }
            // Reached when there is no header, no quoted form or no closing quote.
            if (name == null)
                name = URLUtil.guessFileName(url, contentDisposition, mimetype);
            // Only the last path segment names the file, so it stays in Downloads.
            name = new File(name).getName();
            Log.i("EasyDownloadListener", "name=" + name);
            // Cookies are read for this exact URL from the WebView's shared cookie store, because
            // DownloadManager makes its own request and would otherwise arrive without the
            // session.
            final String cookies = CookieManager.getInstance().getCookie(url);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            request.addRequestHeader("Cookie", cookies);
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimetype);
            request.setTitle(name);
            DownloadManager dm = (DownloadManager)
                    context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(webView.getContext().getApplicationContext(), "Download started",
                    Toast.LENGTH_LONG).show();
        }
    }
}
