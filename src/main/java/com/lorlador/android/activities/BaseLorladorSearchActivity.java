/*
 * Base activity that turns search intents into navigation. A submitted query opens
 * SearchResultsActivity with the text under "search_query"; a clicked suggestion shows a
 * LorladorSearchFragment dialog built from the intent's data URI. In the shown code only
 * onNewIntent reaches handleIntent. createSearchView links the menu's SearchView to this
 * activity's searchable configuration, and the search menu item calls onSearchRequested.
 */
package com.lorlador.android.activities;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlador.android.R;
import com.lorlador.android.fragments.dialogs.LorladorSearchFragment;
import com.lorlador.android.utils.LorladorUtil;

public class BaseLorladorSearchActivity extends NDSherlockFragmentActivity {
	private SearchView	mSearchView;

	/**
	 * Left empty so the inherited theme stays; subclasses override it to set their own.
	 */
	@Override
	protected void setupTheme() {

	}

	@Override
	protected void onNewIntent(Intent intent) {

		handleIntent(intent);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			// The expanded search field is collapsed before leaving, so it is not left open on
			// return.
			if (mSearchView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mSearchView.setIconified(true);
			}

			String query = intent.getStringExtra(SearchManager.QUERY);
			Intent searchResults = new Intent(this, SearchResultsActivity.class);
			searchResults.putExtra("search_query", query);
			startActivity(searchResults);
		} else if (getString(R.string.intent_action_search_suggestion_clicked).equals(action)) {
			if (mSearchView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mSearchView.setIconified(true);
			}

			Uri uri = intent.getData();
			LorladorSearchFragment search = LorladorSearchFragment.newInstance(uri);
			search.show(mFragmentManager, null);
		}

	}

	public void createSearchView(Menu aMenu) {

		// Below Honeycomb mSearchView stays null, which the null checks in handleIntent allow for.
		if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {

			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

			MenuItem search = aMenu.findItem(R.id.menu_search);
			mSearchView = (SearchView) search.getActionView();
			mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean wasPresed = false;
		switch (item.getItemId()) {

		case R.id.menu_search:
			wasPresed = true;
			// Opens the system search UI, which sends its result back as a search intent.
			onSearchRequested();
			break;

		default:
			wasPresed = super.onOptionsItemSelected(item);
			break;
		}

		return wasPresed;
	}

}
