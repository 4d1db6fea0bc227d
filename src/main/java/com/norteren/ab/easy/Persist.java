/*
 * Gives script a persistent key-value object backed by a JSON file named persist.json in the app's
 * files directory. The constructor loads the file into an in-memory JSONObject, or starts with an
 * empty one when the file is absent or fails to load, and reads and key checks then use only that
 * object. Each put or delete updates it and rewrites the whole file, and nested Scriptable values
 * are converted recursively to JSON objects. Failures while loading or writing the file, and
 * values JSONObject rejects, are logged through Easy instead of thrown.
 */
package com.norteren.ab.easy;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norteren.ab.IOUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class Persist implements Scriptable {

    private final Easy easy;
    private final Context context;
    private final File dataFile;
    private final Resources resources;
    private final String packageName;
    /**
     * Shared empty id list, returned when no keys are stored.
     */
    private final static Object[] emptyArray = new Object[ 0 ];

    Persist( Easy easy, Context context ) {
        this.easy = easy;
        this.context = context;
        resources = context.getResources();
        packageName = context.getPackageName();
        dataFile = new File( context.getFilesDir(), "persist.json" );
        // A read or parse failure is logged and leaves data null, so the check below starts from
        // an empty object.
        if ( dataFile.isFile() ) {
            try {
                String jsonString = IOUtils.readFileToString( dataFile.toString() );
                data = new JSONObject( jsonString );
            } catch (Throwable th) {
                easy.log("Persist error (init): " + th.toString(),
                        "Persist.java",
                        1
                );
            }
        }
        if ( data == null )
            data = new JSONObject();
    }

    /**
     * Field initializers run before the constructor body, so this null does not overwrite the
     * value loaded during construction.
     */
    private JSONObject data = null;

    /**
     * Writes all of the current data on every change; a failed write is only logged, and the
     * in-memory change is kept.
     */
    private void saveDataFile() {
        try {
            IOUtils.writeStringToFile(
                    dataFile.toString(),
                    data.toString()
            );
        } catch ( Throwable th ) {
            easy.log("Persist error (saveDataFile): " + th.toString(),
                    "Persist.java",
                    1
            );
        }
    }

    /**
     * Copies each id of a Scriptable into a new JSONObject through save, looking each value up by
     * the id's string form, so nested Scriptables become nested JSON objects.
     */
    private Object convertScriptable( Scriptable s ) {
        JSONObject o = new JSONObject();
        Object[] ids = s.getIds();
        for ( int i = 0; i < ids.length; i++ ) {
            String key = ids[ i ].toString();
            save( o, key, s.get( key, s ) );
        }
        return o;
    }

    private Object convert( Object v ) {
        if ( v instanceof Scriptable ) {
            return convertScriptable( (Scriptable) v );
        }
        return v;
    }

    private void save( JSONObject dest, String key, Object value ) {
        // Undefined values are skipped, so assigning undefined leaves any previously stored value
        // in place.
        if ( value instanceof Undefined  )
            return;
        Object v = convert( value );
        try {
            dest.put( key, v );
        } catch ( JSONException e ) {
            easy.log("Persist error (save): " + e.toString(),
                    "Persist.java",
                    1
                );
        }
    }

    @Override
    public String getClassName() {
        return "Persist";
    }

    @Nullable
    @Override
    public Object get( @NonNull String s, @NonNull Scriptable scriptable ) {
        // opt returns null for a missing key.
        return data.opt( s );
    }

    @Nullable
    @Override
    public Object get( int i, @NonNull Scriptable scriptable ) {
        // Numeric indexes share keys with their decimal string.
        return get( "" + i, scriptable );
    }

    @Override
    public boolean has( @NonNull String s, @NonNull Scriptable scriptable ) {
        return data.has( s );
    }

    @Override
    public boolean has( int i, @NonNull Scriptable scriptable ) {
        return data.has( "" + i );
    }

    @Override
    public void put( @NonNull String s, @NonNull Scriptable scriptable, @Nullable Object o ) {
        // Updates memory first, then rewrites the file from it.
        save( data, s, o );
        saveDataFile();
    }

    @Override
    public void put( int i, @NonNull Scriptable scriptable, @Nullable Object o ) {
        put( "" + i, scriptable, o );
    }

    @Override
    public void delete( @NonNull String s ) {
        // Removes the key and rewrites the file even when the key was absent.
        data.remove( s );
        saveDataFile();
    }

    @Override
    public void delete( int i ) {
        delete( "" + i );
    }

    private Scriptable prototype;

    @Nullable
    @Override
    public Scriptable getPrototype() {
        return prototype;
    }

    @Override
    public void setPrototype( @Nullable Scriptable scriptable ) {
        this.prototype = scriptable;
    }

    private Scriptable parentScope;

    @Nullable
    @Override
    public Scriptable getParentScope() {
        return parentScope;
    }

    @Override
    public void setParentScope( @Nullable Scriptable scriptable ) {
        this.parentScope = scriptable;
    }

    @NonNull
    @Override
    public Object[] getIds() {
        // Converts the JSON key names into a String array for Rhino.
        JSONArray keys = data.names();
        // names() is null when there is no data yet
        if ( keys == null )
            return emptyArray;
        int count = keys.length();
        String[] list = new String[ count ];
        for ( int i = 0; i < count; i++ ) {
            list[ i ] = keys.optString( i );
        }
        return list;
    }

    @Nullable
    @Override
    public Object getDefaultValue( @Nullable Class<?> aClass ) {
        return null;
    }

    @Override
    public boolean hasInstance( @NonNull Scriptable scriptable ) {
        return scriptable instanceof Persist;
    }
}
