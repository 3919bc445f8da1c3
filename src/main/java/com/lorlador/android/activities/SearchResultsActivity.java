/*
 * Shows server search results for the query passed in the "search_query" extra, puts the query in
 * the action bar title, and locks the navigation drawer closed.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;

import com.lorlador.android.R;
import com.lorlador.android.fragments.ServerSearchResultsFragment;
import com.lorlador.android.utils.TurnkeyConfig;

public class SearchResultsActivity extends BaseLorladorUpFinishActivity {

   private static final String TAG = SearchResultsActivity.class.getSimpleName();

   @Override
   protected void setupTheme() {
      setTheme(TurnkeyConfig.getTitleTheme(this));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_fragment_general_layout_with_drawer);

      String query = getIntent().getStringExtra("search_query");

      if (savedInstanceState == null) {
         ServerSearchResultsFragment searchResults = ServerSearchResultsFragment.newInstance(query);


         // setArguments replaces any bundle newInstance may have set, so the fragment's arguments
         // hold only this key.
         Bundle b = new Bundle();
         b.putString("search_query", query);
         searchResults.setArguments(b);

         FragmentTransaction transaction = mFragmentManager.beginTransaction();
         // A null tag means this fragment cannot be found later with findFragmentByTag.
         transaction.add(R.id.general_fragment_container, searchResults, null);
         transaction.commit();
      }
      // The title is set on every creation, including recreation, because action bar text is not
      // restored with the fragment.
      mActionBar.setTitle(getString(R.string.action_bar_title_search_results, query));

      DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
      // The drawer is locked closed, so it cannot be swiped open on this screen.
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();
   }
}
