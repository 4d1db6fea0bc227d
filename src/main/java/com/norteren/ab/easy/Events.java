/*
 * Dispatches named events to per-name lists that mix script Functions and Java Handlers.
 * Registration appends a record, or prepends one with addFirstHandler, and a record marked once is
 * removed after its first run. dispatchEvent runs listeners on Easy's main thread, directly when
 * already on it and posted otherwise. When Easy has neither a receiver nor a widget, a
 * non-exported broadcast receiver feeds ACTION_EVENT_BROADCAST intents, using their "name" and
 * "data" extras, into the same dispatch, and shutdown unregisters it.
 */
package com.norteren.ab.easy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.mozilla.javascript.Function;

public class Events {
    private Easy easy;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "data" extra yields null, which is passed on to listeners as their
            // argument array.
            String[] data = intent.getStringArrayExtra("data");
            String name = intent.getStringExtra("name");
            Events.this.dispatchEventWithArray(name, data);
        }
    };

    public Events(Easy easy) {
        this.easy = easy;
        if (easy.receiver==null && easy.widget==null) {
            final IntentFilter theFilter = new IntentFilter(Easy.ACTION_EVENT_BROADCAST);
            // Registered as not exported, so broadcasts from other apps are not delivered to it.
            easy.context.registerReceiver(this.receiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
            this.receiverRegistered = true;
        }
    }

    private boolean receiverRegistered;

    public void shutdown() {
        // Unregisters only if the constructor actually registered the receiver.
        if (receiverRegistered)
            easy.context.unregisterReceiver(receiver);
    }

    private static class Record {
        /**
         * Either a Function or a Handler; dispatch chooses how to call it with instanceof.
         */
        Object listener;
        boolean once;
    }

    /**
     * Lists keep registration order and stay in the map even after they become empty.
     */
    HashMap<String,ArrayList<Record>> listeners = new HashMap<String,ArrayList<Record>>();

    private void add(String name, Object fh, boolean once) {
        ArrayList<Record> a = listeners.get(name);
        if (a==null) {
            a = new ArrayList<Record>();
            listeners.put(name, a);
        }
        Record r = new Record();
        r.listener = fh;
        r.once = once;
        a.add(r);
    }

    /**
     * Placed at index 0, so it runs before every listener already registered under that name, and
     * it is never a once-record.
     */
    private void addFirst(String name, Object fh) {
        ArrayList<Record> a = listeners.get(name);
        if (a==null) {
            a = new ArrayList<Record>();
            listeners.put(name, a);
        }
        Record r = new Record();
        r.listener = fh;
        r.once = false;
        a.add(0, r);
    }

    public synchronized void addListener(String name, Function fh, boolean once) {
        add(name, fh, once);
    }

    public synchronized void addListener(String name, Function fh) {
        addListener(name, fh, false);
    }

    public synchronized void addHandler(String name, Handler h) {
        addHandler(name, h, false);
    }

    public synchronized void addHandler(String name, Handler h, boolean once) {
        add(name, h, once);
    }

    public synchronized void addFirstHandler(String name, Handler h) {
        addFirst(name, h);
    }

    /**
     * From any other thread, the dispatch is queued on the main thread, its result is discarded
     * and null is returned at once.
     */
    public Object dispatchEvent(String name, Object... arguments) {
        if (Thread.currentThread()== easy.mainThread)
            return dispatchEventWithArray(name, arguments);
        else {
            easy.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dispatchEventWithArray(name, arguments);
                }
            });
            return null;
        }
    }

    /**
     * Loops over a copy, so listeners that add or remove listeners during dispatch don't disturb
     * the loop. The result is the last non-null value returned: listeners returning "a", null and
     * "b" give "b". Once-records are removed only after every listener has run.
     */
    private Object dispatchEventWithArray(String name, Object[] arguments) {
        Log.i("Events", "dispatchEvent " + name);
        ArrayList<Record> a = listeners.get(name);
        ArrayList<Record> toDelete = null;
        Object result = null;
        if (a!=null) {
            for (Record r: new ArrayList<Record>(a)) {
                Object x;
                if (r.listener instanceof Handler) {
                    x = ((Handler) r.listener).onEvent(name, arguments);
                    if (x!=null)
                        result = x;
                }
                else {
                    x = easy.call((Function) r.listener, arguments);
                    if (x!=null)
                        result = x;
                }
                if (r.once) {
                    if (toDelete==null)
                        toDelete = new ArrayList<Record>();
                    toDelete.add(r);
                    Log.i("Events", "added listener to delete list: "+r.listener);
                }
            }
            if (toDelete!=null)
                for (Record r: toDelete) {
                    a.remove(r);
                    Log.i("Events", "removed listener: "+r.listener);
                }
        }
        return result;
    }

    /**
     * A synchronized dispatch on the calling thread, unlike dispatchEvent, which may post the work
     * to the main thread.
     */
    public synchronized Object onEvent(String name, Object[] arguments) {
        return dispatchEventWithArray(name, arguments);
    }

    /**
     * Matches by identity and removes every record of that function under the name, including
     * once-records.
     */
    public synchronized void removeListener(String name, Function fh) {
        ArrayList<Record> a = listeners.get(name);
        if (a!=null)
            for (Iterator<Record> iterator = a.iterator(); iterator.hasNext(); ) {
                Record r = iterator.next();
                if (r.listener== fh)
                    iterator.remove();
            }
    }

    public synchronized void removeHandler(String name, Handler h) {
        ArrayList<Record> a = listeners.get(name);
        if (a!=null)
            for (Iterator<Record> iterator = a.iterator(); iterator.hasNext(); ) {
                Record r = iterator.next();
                if (r.listener==h)
                    iterator.remove();
            }
    }

    public interface Handler {
        Object onEvent(String name, Object... arguments);
    }

}
