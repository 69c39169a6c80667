/*
 * Sets up a SearchView from the activity's searchable info and links extra menu items to it: the
 * items appear when search opens and are hidden when it closes or is reset.
 */
package org.dalvavo;

import android.app.SearchManager;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import org.dalvavo.activities.MainActivity;

public class SearchViewWrapper {
	private SearchView searchView;
	MenuItem[] items;

	public SearchViewWrapper(MainActivity mainActivity, SearchView searchView, final MenuItem... items) {
		SearchManager searchManager = (SearchManager) mainActivity.getSystemService(Context.SEARCH_SERVICE);
		this.searchView = searchView;
		this.searchView.setSearchableInfo(searchManager.getSearchableInfo(mainActivity.getComponentName()));
		this.searchView.setSubmitButtonEnabled(true);
		this.searchView.setQueryRefinementEnabled(true);
		this.searchView.setIconifiedByDefault(true);
		this.searchView.setFocusable(false);
		
		this.searchView.setOnSearchClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for(MenuItem item : items) {
					item.setVisible(true);
				}
			}
		});
		this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				// If the query has text, the first close only clears it and returns true, which
				// consumes the event and keeps the view open. A close with an empty query hides
				// the items and returns false, so the view collapses.
				String query = SearchViewWrapper.this.searchView.getQuery().toString();
				if(query != null && query.length() > 0) {
					SearchViewWrapper.this.searchView.setQuery("", false);
					return true;
				}
				for(MenuItem item : items) {
					item.setVisible(false);
				}
				return false;
			}
		});
		this.items = items;
	}

	/**
	 * Puts the view back in its collapsed, empty and unfocused state and hides the items.
	 */
	public void setQuery(String query) {
		searchView.setQuery("", false);
		searchView.setIconified(true);
		searchView.clearFocus();
		for(MenuItem item: items) {
			item.setVisible(false);
		}
	}
}
