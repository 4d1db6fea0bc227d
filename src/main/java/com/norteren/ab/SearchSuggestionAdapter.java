package com.norteren.ab;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Suggestions for a SearchView: the earlier submitted queries (most recent first) that contain
 * the typed text. Each row is inflated from the layout and its text goes into the TextView with
 * the given id. The queries are kept in the app's shared preferences.
 */
public class SearchSuggestionAdapter extends CursorAdapter {
	public static final String COLUMN_SUGGESTION = "suggestion";
	private static final String PREFERENCES = "_searchSuggestions_";
	private static final String KEY = "queries";
	private static final int MAX_QUERIES = 20;

	private final Context context;
	private final int layout;
	private final int textViewId;

	public SearchSuggestionAdapter(Context context, int layout, int textViewId) {
		super(context, null, 0);
		this.context = context;
		this.layout = layout;
		this.textViewId = textViewId;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The saved queries, most recent first.
	 */
	public synchronized ArrayList<String> getQueries() {
		ArrayList<String> queries = new ArrayList<>();
		String json = getPreferences().getString(KEY, null);
		if (json != null) try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++)
				queries.add(array.getString(i));
		} catch (JSONException e) {
			// A damaged list is dropped.
		}
		return queries;
	}

	/**
	 * Puts the query first in the saved queries; a repeated query moves up. Empty queries are not
	 * saved.
	 */
	public synchronized void addQuery(String query) {
		if (query == null || query.trim().length() == 0)
			return;
		query = query.trim();
		ArrayList<String> queries = getQueries();
		queries.remove(query);
		queries.add(0, query);
		while (queries.size() > MAX_QUERIES)
			queries.remove(queries.size() - 1);
		getPreferences().edit().putString(KEY, new JSONArray(queries).toString()).apply();
	}

	/**
	 * The suggestion text at a position of the current cursor, or null.
	 */
	public String getSuggestion(int position) {
		Cursor cursor = getCursor();
		if (cursor == null || !cursor.moveToPosition(position))
			return null;
		return cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SUGGESTION));
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		String filter = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", COLUMN_SUGGESTION });
		long id = 0;
		for (String query : getQueries()) {
			if (filter.length() == 0 || query.toLowerCase(Locale.ROOT).contains(filter))
				cursor.addRow(new Object[] { id++, query });
		}
		return cursor;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(layout, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		View textView = view.findViewById(textViewId);
		if (textView == null)
			textView = view;
		if (textView instanceof TextView)
			((TextView) textView).setText(convertToString(cursor));
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		if (cursor == null)
			return "";
		String s = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SUGGESTION));
		return s == null ? "" : s;
	}
}
