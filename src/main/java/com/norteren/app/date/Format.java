/*
 * Formats a date with a SimpleDateFormat pattern and stores the text as the scope result. The date
 * may be a java.util.Date, a Long of epoch milliseconds, a Rhino NativeDate, or a String parsed
 * with the default DateFormat.
 */
package com.norteren.app.date;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mozilla.javascript.IdScriptableObject;

public class Format extends AppObject implements Action {
	private Action date;
	private Action pattern;

	public Object execute(Scope s) {
		Object d = executeBoxed("date", date, s);
		Date date;
		if (d instanceof Date)
			date = (Date) d;
		else if (d instanceof Long)
			date = new Date((Long) d);
		else if (d instanceof IdScriptableObject
				&& d.getClass().getSimpleName().equals("NativeDate")) {
			// Rhino keeps the time value in a private field of NativeDate
			try {
				Field fld = d.getClass().getDeclaredField("date");
				fld.setAccessible(true);
				// The stored value is a double, and the cast drops any fraction; an invalid date
				// holds NaN, which casts to 0 and so becomes the epoch.
				long dt = (long) fld.getDouble(d);
				date = new Date(dt);
			} catch (NoSuchFieldException e) {
				throw new CommonNode.AppError(e);
			} catch (IllegalAccessException e) {
				throw new CommonNode.AppError(e);
			}
		} else if (d instanceof String)
			try {
				// DateFormat.getInstance() parses only the SHORT date-and-time form of the default
				// locale; text in any other form throws ParseException, which is wrapped in an
				// AppError.
				date = DateFormat.getInstance().parse(d.toString());
			} catch (ParseException e) {
				throw new CommonNode.AppError(e);
			}
		else
			throw new CommonNode.AppError("Invalid type of date: " + typeOf(d));
		Object p = executeBoxed("pattern", pattern, s);
		// A null pattern fails this check too.
		if (!(p instanceof String))
			throw new CommonNode.AppError("Invalid type of pattern: " + typeOf(p));
		// A new SimpleDateFormat is built on every call, using the default locale and time zone.
		s.putResult(new SimpleDateFormat((String) p).format(date));
		return s.result();
	}

}
