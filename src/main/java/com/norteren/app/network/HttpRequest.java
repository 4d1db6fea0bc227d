/*
 * Runs an HTTP request on a background thread and hands the outcome back through LiveData. execute
 * evaluates the URL, method, headers, body and timeout on the calling thread, then queues
 * doRequest on the executor. doRequest always posts exactly one RequestResult. An observer then
 * calls processResult, which copies the result fields into a new scope and runs onSuccess or
 * onFailure on the main thread. The observer is added in setup when a view model exists, or else
 * in execute.
 */
package com.norteren.app.network;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.norteren.ab.IOUtils;
import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.KeyValue;
import com.norteren.app.List;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpRequest extends AppObject implements Action {

	/**
	 * Used when the timeout is missing or not positive; 5000 is already at least 1000, so it stays
	 * as milliseconds.
	 */
	public static int defaultTimeout = 5000;

	/**
	 * A single thread per instance, so requests made by one instance run one after another in the
	 * order they were queued.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();

	// value (network address)
	private Action url;

	// value (request body)
	private Action data;

	// value (seconds, or milliseconds if 1000 or more)
	private Action timeout;

	// action
	private Action onSuccess;

	// action
	private Action onFailure;

	// HTTP request method
	private Action method;
	// e.g. "HEAD", "OPTIONS", "GET", "POST", "PUT", "DELETE", "TRACE", "CONNECT"

	private List headers;

	/**
	 * With a view model, the result LiveData is observed once here, bound to the activity's
	 * lifecycle.
	 */
	public void setup(Easy easy) {
		super.setup(easy);
		if (easy.viewModel != null)
			listenToResult(getMLD());
	}

	/**
	 * Clearing the value after reading it consumes the result, so a value delivered again to a new
	 * observer is not processed twice. The null check skips the reset itself.
	 */
	private void listenToResult(MutableLiveData<RequestResult> mld) {
		mld.observe(easy.activity, r -> {
			if (r != null) {
				mld.setValue(null);
				if (onSuccess != null || onFailure != null) processResult(r);
			}
		});
	}

	/**
	 * The request fails when it threw or when the status code is 300 or more. For example, 404
	 * runs onFailure and 204 runs onSuccess. All result fields go into the scope either way.
	 */
	private void processResult(RequestResult r) {
		Log.i("HttpRequest", "processResult");
		Scope scope = makeNewScope();
	  	scope.put("contentType", r.contentType);
		scope.put("mimeType", r.mimeType);
	  	scope.put("responseCode", r.code);
		scope.put("lastModified", r.lastModified);
		scope.put("contentLength", r.contentLength);
	  	scope.put("data", r.array);
		scope.put("text", r.text);
		scope.put("exception", r.exception);
		scope.put("result", r);
		if (r.exception != null || r.code >= 300) {
			if (onFailure != null) {
				Log.i("HttpRequest", "onFailure");
				// The two message keys hold the same text, and neither is set for a plain HTTP
				// error status.
				if (r.exception != null) {
					scope.put("exceptionMessage", r.exception.getMessage());
					scope.put("errorMessage", r.exception.getMessage());
				}
				easy.executeOnMainThread(onFailure, scope);
			}
		} else {
			if (onSuccess != null) {
				Log.i("HttpRequest", "onSuccess");
				easy.executeOnMainThread(onSuccess, scope);
			}
		}
	}

	/**
	 * Runs on the executor thread. The outer finally posts the result even when opening the
	 * connection fails, so an observer always receives one value.
	 */
	private void doRequest(MutableLiveData<RequestResult> output, URL url, int timeout, String method, Map<String, String> headers, byte[] data) {
		HttpURLConnection connection = null;
	  	RequestResult result = new RequestResult();
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			try {
				if (method != null) connection.setRequestMethod(method);
				if (headers != null && !headers.isEmpty()) {
				  	for (String key : headers.keySet()) {
						connection.setRequestProperty(key, headers.get(key));
					}
				}
				// Output must be enabled before connect. The body is written only after the
				// connection is made.
				if (data != null && data.length != 0) connection.setDoOutput(true);
				if (debug()) debug("Connecting");
				connection.connect();
				if (data != null && data.length != 0) connection.getOutputStream().write(data);

				result.code = connection.getResponseCode();
				// Status codes of 300 or more are read from the error stream, so error bodies
				// still reach data and text.
				BufferedInputStream inputStream = new BufferedInputStream(result.code < 300 ? connection.getInputStream() : connection.getErrorStream());
				if (debug()) debug("Got input stream");
				result.array = IOUtils.readStream(inputStream);
				result.contentLength = connection.getContentLength();
				result.lastModified = connection.getLastModified();
			  	result.contentType = connection.getContentType();
				// For example, "text/html; charset=UTF-8" gives the mimeType "text/html".
				result.mimeType = result.contentType != null ? result.contentType.split(";")[0].trim() : null;
				if (result.mimeType != null && (result.mimeType.startsWith("text/") || result.mimeType.equals("application/json"))) {
					result.text = new String(result.array);
				}
				if (debug()) debug("responseCode=" + result.code
					+ ", contentType=" + result.contentType
					+ ", data.length=" + result.array.length
					+ ", contentLength=" + result.contentLength
					+ ", lastModified=" + result.lastModified);
			} catch (Throwable ex) {
			  	if (debug()) debug("Failure responseCode=" + connection.getResponseCode() + ", exception=" + ex.toString() + ", exceptionMessage=" + ex.getMessage());
			  	// Surface the error
				result.exception = ex;
			} finally {
				connection.disconnect();
			}
		} catch (Throwable ex) {
			result.exception = ex;
		} finally {
			output.postValue(result);
			Log.i("HttpRequest", "result posted");
		}
	}

	/**
	 * The url value may be of any type and is converted with toString. A null value or a malformed
	 * address raises an AppError tied to the "url" field.
	 */
	private URL makeURL(Scope scope) {
		Object x = executeIfAction(url, scope);
		if (x == null) throw new CommonNode.AppError("The url is null", "url");
	  	String s = x.toString();
		URL u = null;
		try {
			u = new URL(s);
		} catch (MalformedURLException e) {
			throw new CommonNode.AppError("Malformed URL: " + s, "url");
		}
	  	return u;
	}

	/**
	 * Each list entry is cast to KeyValue, and pairs with a null key or value are skipped. A
	 * repeated key keeps its last value. An empty result gives null, so doRequest sets no headers.
	 */
	private HashMap<String, String> makeHeaders(Scope scope) {
		Object h = executeIfAction(headers, scope, true);
		if (h != null) {
		  	HashMap<String, String> hashMap = new HashMap<String, String>();
		  	List n = (List) h;
		  	for (int i = 0, l = n.size(); i < l; i++) {
		  		KeyValue kv = (KeyValue) n.get(i);
			  	String k = kv.getKey(scope);
				// TODO: it would be better to just pass the object and convert only at the last moment
				// maybe show a warning if the object is not a string
			  	String v = evalToString(kv.getValue(scope), null, scope);
				if (k != null && v != null)
					hashMap.put(k, v);
			}
			if (!hashMap.isEmpty()) return hashMap;
		}
		return null;
	}

	/**
	 * A byte array is sent as it is, and any other value is sent as the bytes of its toString in
	 * the default charset. Null means no request body.
	 */
	private byte[] makeData(Scope scope) {
		Object x = executeIfAction(data, scope);
		if (x != null && !(x instanceof byte[]))
		  return x.toString().getBytes();
		else return (byte[]) x;
	}

	/**
	 * Values below 1000 count as seconds: 30 becomes 30000 ms, 2500 stays 2500 ms, and 0, -1 or a
	 * missing value become 5000 ms.
	 */
	private int makeTimeout(Scope scope) {
		int i = 0;
		if (timeout != null) i = evalToInteger(timeout, 0, scope);
		if (i <= 0) i = defaultTimeout;
		if (i < 1000) i *= 1000;
		return i;
	}
  
  	/**
  	 * All inputs are evaluated before the task is queued, so the background thread never touches
  	 * the scope. The action returns at once, without waiting for the response.
  	 */
  	public Object execute(Scope scope) {
		URL url = makeURL(scope);
		String method = evalToString(this.method, null, scope);
		Log.i("HttpRequest", "Method: " + method);
		HashMap<String, String> headers = makeHeaders(scope);
		byte[] data = makeData(scope);
		int timeout = makeTimeout(scope);
		MutableLiveData<RequestResult> output = getMLD();
		executor.execute(() -> {
			doRequest(output, url, timeout, method, headers, data);
		});
		// Without a view model, setup registered no observer, so an always-active observer is
		// added here.
		if (easy.viewModel == null) {
			Log.i("HttpRequest", "No viewModel, observing immediately");
			output.observeForever(r -> processResult(r));
		}
		return scope.result();
	}
  
  	/**
  	 * Filled on the executor thread and read on the main thread after LiveData delivers it. code
  	 * stays 0 when the request failed before a response arrived.
  	 */
  	public static class RequestResult {
	  	public byte[] array;
	  	public Throwable exception;
	  	public int code;
	  	public String text;
	  	/**
	  	 * HttpURLConnection reports -1 here when the length is unknown.
	  	 */
	  	public int contentLength;
	  	public String mimeType;
	  	public String contentType;
	  	public long lastModified; // unix epoch time in milliseconds
	}
}
