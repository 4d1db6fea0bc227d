/*
 * Uploads a local file as the raw request body to an HTTPS URL on a background thread, so the
 * JavaScript call returns at once. The outcome arrives later as a WebView event: "uploadFile.done"
 * with {"response": body} or "uploadFile.error" with {"error": message}. The options JSON can
 * override the HTTP method and add headers.
 */
package com.norteren.ab;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class JSNetwork {

    private final WebView webView;

    public JSNetwork(WebView webView) {
        this.webView = webView;
    }

    /**
     * Sends only the exception message. Failures while firing the event are swallowed, so the
     * background thread ends without throwing.
     */
    private void sendError(String type, Throwable e) {
        try {
            JSONObject error = new JSONObject();
            error.put("error", e.getMessage());
            WebViewHelper.fireEvent(type, error.toString(), webView);
        } catch (Throwable t) {
            // ignore
        }
    }

    private void sendResponse(String type, String response) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("response", response);
            WebViewHelper.fireEvent(type, eventData.toString(), webView);
        } catch (Throwable t) {
            // ignore
        }
    }

    @JavascriptInterface
    public void uploadFile(final String path, final String urlString, final String optionsJSON) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject options = new JSONObject(optionsJSON);
                    File file = new File(path);

                    URL url = new URL(urlString);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

                    // POST is used when "method" is absent.
                    if (options.has("method")) {
                        urlConnection.setRequestMethod(options.getString("method"));
                    } else {
                        urlConnection.setRequestMethod("POST");
                    }
                    urlConnection.setRequestProperty("Content-type", "application/octet-stream");
                    urlConnection.setDoOutput(true);
                    // The length is taken from file.length() before any streaming starts. A
                    // missing file gives 0 here, and the FileInputStream below then throws
                    // FileNotFoundException.
                    urlConnection.setRequestProperty("Content-length", "" + file.length());

                    // Caller headers are applied after the defaults, and setRequestProperty
                    // replaces existing values, so a supplied Content-type wins.
                    if (options.has("headers")) {
                        JSONObject headers = options.getJSONObject("headers");
                        Iterator<String> iter = headers.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = headers.getString(key);
                            urlConnection.setRequestProperty(key, value);
                        }
                    }

                    IOUtils.copyStream(new FileInputStream(file), urlConnection.getOutputStream(), true, false);

                    // Reading the response completes the request; an HTTP error status makes
                    // getInputStream throw an IOException, which is reported as an error event.
                    String response = IOUtils.readInputStreamToString(urlConnection.getInputStream());

                    urlConnection.disconnect();

                    sendResponse("uploadFile.done", response);
                } catch (JSONException e) {
                    sendError("uploadFile.error", e);
                } catch (FileNotFoundException e) {
                    sendError("uploadFile.error", e);
                } catch (MalformedURLException e) {
                    sendError("uploadFile.error", e);
                } catch (IOException e) {
                    sendError("uploadFile.error", e);
                } catch (Throwable e) {
                    sendError("uploadFile.error", e);
                }
            }
        }).start();
    }

}
