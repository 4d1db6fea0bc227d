package com.norteren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.norteren.ab.IOUtils;
import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.mozilla.javascript.NativeJSON;

/**
 * This class sends feedback to a server.
 * <ul>
 *     <li>
 *         Messages are sent by POST, the message is in the request body.
 *     </li>
 *     <li>
 *         Unless the message is already encoded, it is sent as the
 *         URL-encoded <code>_message_</code> parameter.
 *     </li>
 *     <li>
 *         The <code>app-package</code> header contains the app's package name, i.e.
 *         <code>context.getPackageName()</code>.
 *     </li>
 *     <li>
 *         The <code>app-version</code> header contains <code>VERSION_NAME</code>
 *         of the app's <code>BuildConfig</code> class.
 *     </li>
 *     <li>
 *         The <code>app-owner</code> header contains the <code>_appOwner_</code> string resource.
 *     </li>
 *     <li>
 *         The <code>app-sdk</code> header contains <code>Build.VERSION.SDK_INT</code>.
 *     </li>
 *     <li>
 *         The <code>app-instance</code> header contains the app's instance,
 *         which is retrieved from
 *         <pre>
 *             SharedPreferences sp = context.getSharedPreferences("_ab_", Context.MODE_PRIVATE);
 *             String instance = sp.getString("instance", "unknown");
 *         </pre>
 *     </li>
 *     <li>
 *         The <code>app-install-date</code> header contains the install date,
 *         which is retrieved from
 *         <pre>
 *             SharedPreferences sp = context.getSharedPreferences("_ab_", Context.MODE_PRIVATE);
 *             long date = sp.getLong("installDate", 0);
 *         </pre>
 *     </li>
 * </ul>
 * The maximum length of the message is 262144 = 256*1024.
 */
public class Feedback extends AppObject implements Action {

    /**
     * The address feedback is posted to; the system property "easy.feedback.home", when set,
     * names another one (tests point it at this machine).
     */
    public static final String HOME_ADDR = "https://feedback.app-builder.example/feedback";

    /**
     * The limit counts characters of the text before URL-encoding, so the encoded body can be
     * longer than this.
     */
    public static final int MAX_MESSAGE_LENGTH = 262144;

    private LazyField<Action> message;

    @Override
    public Object execute(Scope scope) {

        // The message action is evaluated first; its result is turned into text below.
        final Object value = executeBoxed("message", message.get(), scope);

        Object stringified = null;

        // Try to stringify the message
        try {
            // JSON stringification is tried first, so script objects and arrays arrive as JSON
            // text rather than as their toString form.
            stringified = NativeJSON.stringify(
                    easy.cx(),
                    scope.toScriptable(),
                    value,
                    null,
                    null);

        } catch (Throwable e) {
            // Any failure falls back to concatenation, which never yields null, so after an
            // exception something is always sent.
            stringified = value + "";
            if (debug()) {
                debug("Could not stringify the message, converted using toString()");
            }
        }

        // Null is reached only when stringify itself returns null.
        if (stringified != null) {
            String messageString = stringified.toString();
            // This is checked here as well so the debug log can explain the skip; sendHome would
            // drop the message silently.
            if (messageString.length() > MAX_MESSAGE_LENGTH) {
                if (debug()) {
                    debug("The message is too long: " + messageString.length() + " characters, limit=" + MAX_MESSAGE_LENGTH);
                }
                return scope.result();
            }
            // Sending is asynchronous, so the action's result says nothing about delivery.
            sendHome(messageString, easy, false);
            if (debug()) {
                debug("Sent: " + stringified);
            }

        } else {
            if (debug()) {
                debug("Could not stringify the message, nothing sent.");
            }
        }
        return scope.result();
    }


    /**
     * Posts the message to {@link #HOME_ADDR} on the calling thread.
     * @return "OK" on success, otherwise an error description
     */
    public static String sendHomeOnThisThread(final String message, final Easy easy, final boolean messageEncoded) {
        try {
            // A null message is sent as the literal text "null".
            final String messageToSend = message != null ? message : "null";
            // The length check runs before encoding, on the raw text.
            if (messageToSend.length() > MAX_MESSAGE_LENGTH) return "Message is too long";

            final String body;
            if (messageEncoded) {
                body = messageToSend;
            } else {
                // The one-argument encode uses the platform default charset.
                body = "_message_=" + URLEncoder.encode(messageToSend);
            }

            HttpURLConnection client = (HttpURLConnection) new java.net.URL(System.getProperty("easy.feedback.home", HOME_ADDR)).openConnection();
            client.setRequestMethod("POST");
            client.setDoOutput(true);

            Context c = easy.appContext;

            client.setRequestProperty("app-package", c.getPackageName());
            client.setRequestProperty("app-version", getAppVersionName(c));
            client.setRequestProperty("app-owner", getAppOwner(c));

            final SharedPreferences sp = c.getSharedPreferences("_ab_", Context.MODE_PRIVATE);
            client.setRequestProperty("app-instance", sp.getString("instance", "unknown"));
            // The install date is 0 when it was never stored.
            client.setRequestProperty("app-install-date", sp.getLong("installDate", 0) + "");
            client.setRequestProperty("app-sdk", Build.VERSION.SDK_INT + "");

            // All headers must be set before connect; setting a request property after connecting
            // throws IllegalStateException.
            client.connect();
            try {
                client.getOutputStream().write(body.getBytes());
                int responseCode = client.getResponseCode();
                // For error status codes getInputStream throws, so those end in the outer catch as
                // "Error: ..." rather than in the code branch below.
                final String responseMessage = IOUtils.readInputStreamToString(client.getInputStream());
                Log.i("Feedback", "response code: " + responseCode  +", body=" + responseMessage);
                if (responseCode == HttpURLConnection.HTTP_OK) return "OK";
                else return "Error: code=" + responseCode + ", message=" + responseMessage;
            } finally {
                // Disconnect runs even when writing or reading throws.
                client.disconnect();
            }

        } catch (Throwable e) {
            // Every failure is logged and returned as text; this method never throws to the
            // caller.
            Log.e("Feedback", "error", e);
            return "Error: " + e;
        }
    }


    /**
     * Posts the message to {@link #HOME_ADDR} on a new thread.
     * Null or too long messages are not sent.
     */
    public static void sendHome(final String message, final Easy easy, final boolean messageEncoded) {

        // Rejected messages are filtered before a thread is started, so no thread is created for
        // them.
        if (message == null) return;
        if (message.length() > MAX_MESSAGE_LENGTH) return;

        // Send it on a new thread.
        new Thread(new Runnable() {
            public void run() {
                // The "OK" or error result is discarded; only the log shows the outcome.
                sendHomeOnThisThread(message, easy, messageEncoded);
            }
        }).start();
    }


    /**
     * The class name is built from the package name, so if BuildConfig lives in a different Java
     * package this returns "unknown".
     */
    private static String getAppVersionName(final Context context) {
        final String fullClassName = context.getPackageName()+ ".BuildConfig";
        try {
            final Class<?> clazz = Class.forName(fullClassName);
            final Field field = clazz.getDeclaredField("VERSION_NAME");
            // VERSION_NAME is static, so no instance is passed.
            return (String) field.get(null);

        } catch (Throwable e) {

            Log.e("Feedback", "cannot get version name", e);
            return "unknown";
        }
    }

    private static String getAppOwner(final Context context) {
        try {
            // getIdentifier returns 0 for a missing resource; getString(0) then throws and the
            // catch returns "unknown".
            final int resId = context.getResources().getIdentifier("_appOwner_", "string", context.getPackageName());
            return context.getResources().getString(resId);
        } catch (Throwable e) {
            return "unknown";
        }
    }

}
