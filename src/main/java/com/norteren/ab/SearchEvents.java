package com.norteren.ab;

import android.widget.CursorAdapter;
import android.widget.SearchView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the events of a SearchView into page events of the JS activity, named after the given
 * prefix: "&lt;name&gt;.queryTextSubmit" and "&lt;name&gt;.queryTextChange" with {query},
 * "&lt;name&gt;.suggestionClick" with {position, query} and "&lt;name&gt;.close". Submitted queries
 * are saved as suggestions when the view's suggestions adapter is a SearchSuggestionAdapter.
 */
public class SearchEvents {
	private final JSActivity jsActivity;
	private final String name;
	private final SearchView searchView;

	public SearchEvents(JSActivity jsActivity, String name, SearchView searchView) {
		this.jsActivity = jsActivity;
		this.name = name;
		this.searchView = searchView;

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				SearchSuggestionAdapter adapter = getSuggestionAdapter();
				if (adapter != null)
					adapter.addQuery(query);
				fire("queryTextSubmit", "query", query);
				// false keeps the view's own handling (keyboard hiding, search intent).
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				fire("queryTextChange", "query", newText);
				return false;
			}
		});

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				SearchSuggestionAdapter adapter = getSuggestionAdapter();
				String query = adapter != null ? adapter.getSuggestion(position) : null;
				JSONObject data = new JSONObject();
				try {
					data.put("position", position);
					data.put("query", query);
				} catch (JSONException e) {
				}
				SearchEvents.this.jsActivity.fireEvent(SearchEvents.this.name + ".suggestionClick",
						data.toString());
				// The clicked suggestion is submitted like a typed query.
				if (query != null)
					SearchEvents.this.searchView.setQuery(query, true);
				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				SearchEvents.this.jsActivity.fireEvent(SearchEvents.this.name + ".close", "{}");
				return false;
			}
		});
	}

	private SearchSuggestionAdapter getSuggestionAdapter() {
		CursorAdapter adapter = searchView.getSuggestionsAdapter();
		return adapter instanceof SearchSuggestionAdapter ? (SearchSuggestionAdapter) adapter : null;
	}

	private void fire(String event, String key, String value) {
		JSONObject data = new JSONObject();
		try {
			data.put(key, value);
		} catch (JSONException e) {
		}
		jsActivity.fireEvent(name + "." + event, data.toString());
	}
}
