/*
 * Copies a list of KeyValue items into an Intent's extras. fillExtras visits each item and
 * evaluates its key and value in the given scope. It then picks the putExtra overload that matches
 * the value's runtime type. A type outside the chain raises an AppError naming the key.
 */
package com.norteren.app.intent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.norteren.ab.easy.Scope;
import com.norteren.app.KeyValue;
import com.norteren.app.List;

public class Extras extends List
{
    public void fillExtras(final Intent intent, final Scope scope)
    {
        visitItems(new ListItemVisitor() {
                public boolean visit(Object item, int pos, List list) {
                    // Every item must be a KeyValue; anything else fails with a
                    // ClassCastException.
                    KeyValue keyValue = (KeyValue) item;
                    String key = keyValue.getKey(scope);
                    Object value = keyValue.getValue(scope);

                    if (keyValue.debug())
                        keyValue.debug(key + "=" + value);

                    // Null is cast to CharSequence so the call resolves to one overload, and the
                    // extra is stored with a null value.
                    if (value == null || value instanceof CharSequence)
                        intent.putExtra(key, (CharSequence) value);
                    else if (value instanceof Integer)
                        intent.putExtra(key, (int) (Integer) value);
                    else if (value instanceof Boolean)
                        intent.putExtra(key, (boolean) (Boolean) value);
                    else if (value instanceof Bundle)
                        intent.putExtra(key, (Bundle) value);
                    else if (value instanceof Long)
                        intent.putExtra(key, (long) (Long) value);
                    else if (value instanceof Short)
                        intent.putExtra(key, (short) (Short) value);
                    else if (value instanceof Double)
                        intent.putExtra(key, (double) (Double) value);
                    else if (value instanceof Float)
                        intent.putExtra(key, (float) (Float) value);
                    else if (value instanceof int[])
                        intent.putExtra(key, (int[]) value);
                    else if (value instanceof boolean[])
                        intent.putExtra(key, (boolean[]) value);
                    else if (value instanceof double[])
                        intent.putExtra(key, (double[]) value);
                    else if (value instanceof long[])
                        intent.putExtra(key, (long[]) value);
                    else if (value instanceof String[])
                        intent.putExtra(key, (String[]) value);
                    else if (value instanceof CharSequence[])
                        intent.putExtra(key, (CharSequence[]) value);
                    else if (value instanceof boolean[]) // confusion between Boolean and boolean...
                        intent.putExtra(key, (boolean[]) value);
                    else if (value instanceof Parcelable)
                        intent.putExtra(key, (Parcelable) value);
                    else
                        throw new AppError("Cannot put value into extras, type="
                                               + value.getClass().getName(), key);

                    return false;
                }
            });
    }
}
