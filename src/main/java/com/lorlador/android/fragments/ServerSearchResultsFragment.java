/*
 * Runs one server search for the query given at creation and lists the results. The fragment is
 * retained across activity recreation, so onCreate runs once: it builds the adapter over its own
 * result list and shows a ServerSearchDialogFragment for the range mCurrentTop to mCurrentBottom,
 * with itself as listener. onSearchFinished appends the results; onError and an empty or null
 * result switch the empty text to "no results", and mSearchEnded lets a recreated view show that
 * same state. Tapping a row opens the intent chosen for the file's MIME type.
 */
package com.lorlador.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.dialogs.ServerSearchDialogFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.views.FileIconView;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment is responsible for showing the server serach results.
 */
public class ServerSearchResultsFragment extends Fragment implements ServerSearchDialogFragment.ServerSearchListener {

    /** The Constant FRAGMENT_TAG. */
    public static final String FRAGMENT_TAG = ServerSearchResultsFragment.class.getSimpleName();

    private ListView mSearchResultsList;

    private TextView mEmptyText;

    private SearchResultsAdapter mResultsAdapter;

    private String mQuery;

    private int mCurrentTop = 0;

    private int mPaginationAmount = 500;

    /**
     * Worked once at construction: top 0 plus 500 gives bottom 500, the range passed to the search
     * dialog.
     */
    private int mCurrentBottom = mCurrentTop + mPaginationAmount;

    private boolean mHasMorePages = true;
    
    /**
     * The adapter wraps this list, so adding to or clearing the adapter changes it too.
     */
    private ArrayList<NewInfraFileMetaData> mSearchResults = null;

    /** Set once the search has answered, with results or not. */
    private boolean mSearchEnded = false;

    /**
     * Create new instance of the search results fragment.
     * @param query is any search query
     * @return ServerSearchResultsFragment
     */
    public static ServerSearchResultsFragment newInstance(String query) {
        ServerSearchResultsFragment fragment = new ServerSearchResultsFragment();
        Bundle args = new Bundle();
        // The query travels in the arguments bundle, which onCreate reads back under
        // "search_query".
        args.putString("search_query", query);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because the instance is retained, onCreate is not run again on recreation, so the search
        // is not restarted and the results survive.
        setRetainInstance(true);
        mQuery = getArguments().getString("search_query");
        mSearchResults =  new ArrayList<NewInfraFileMetaData>();
        // The retained adapter holds the application, not the activity that recreation replaces.
        mResultsAdapter = new SearchResultsAdapter(getActivity().getApplicationContext(),
                R.layout.list_search_results_item, mSearchResults);

        // The search starts as soon as the fragment is created, before any view exists, by showing
        // a dialog that reports back through this listener.
        startSearch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchResultsList = (ListView) view.findViewById(R.id.search_results_list);

        mEmptyText = (TextView) view.findViewById(R.id.search_results_list_empty_view);
        // A view recreated after the search ended says it found nothing.
        mEmptyText.setText(mSearchEnded ? R.string.search_no_results_fonud : R.string.search_dialog_message);

        mSearchResultsList.setEmptyView(mEmptyText);

        mSearchResultsList.setAdapter(mResultsAdapter);
        mSearchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The file comes from the tag that getView sets; if no intent fits its MIME type,
                // the tap does nothing.
                NewInfraFileMetaData file = (NewInfraFileMetaData) view.getTag();
                Intent intent = LorladorUtil.getIntentForMime(getActivity(), file, null);
                if (intent != null) {
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mResultsAdapter != null) {
            // Redraws the list so results added while the view was paused or recreated are shown.
            mResultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter also empties mSearchResults, since the adapter wraps that list.
        mResultsAdapter.clear();
        super.onDestroy();
    }

    private int getCurrentTop() {
        return mCurrentTop;
    }

    private int getCurrentBottom() {
        return mCurrentBottom;
    }

    public boolean hasMorePages() {
        return mHasMorePages;
    }

    private void startSearch() {
        ServerSearchDialogFragment search = ServerSearchDialogFragment.newInstance(mQuery, mCurrentTop, mCurrentBottom);

        search.setServerSearchListener(this);
        search.show(getFragmentManager(), ServerSearchDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void onSearchFinished(ArrayList<NewInfraFileMetaData> searchResults) {
        mSearchEnded = true;
        if (searchResults != null) {
            // ArrayAdapter.addAll exists only from Honeycomb (API 11), so older devices add items
            // through the helper.
            if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                mResultsAdapter.addAll(searchResults);
            } else {
                LorladorUtil.addAllToAdapter(searchResults, mResultsAdapter);
            }
            mResultsAdapter.notifyDataSetChanged();
        }

        // Null and empty results both end here, for example a search that returns zero files shows
        // the no-results text.
        if (searchResults == null || searchResults.size() == 0) {

            mEmptyText.setText(getString(R.string.search_no_results_fonud));
        }

        FlurryAgent.logEvent("Search_seachaction_v1");
    }

    @Override
    public void onError(String message) {
        mSearchEnded = true;
        mEmptyText.setText(getString(R.string.search_no_results_fonud));

    }

    private class SearchResultsAdapter extends ArrayAdapter<NewInfraFileMetaData> {
        public SearchResultsAdapter(Context context, int resource, List<NewInfraFileMetaData> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // The adapter's context is the application, so rows are inflated with the current
                // activity's inflater; recycled rows are reused as they are.
                view = getActivity().getLayoutInflater().inflate(R.layout.list_search_results_item, null);
            }

            NewInfraFileMetaData file = getItem(position);

            TextView name = (TextView) view.findViewById(R.id.list_search_results_item_title);
            TextView info = (TextView) view.findViewById(R.id.list_search_results_item_info);
            FileIconView fileIcon = (FileIconView) view.findViewById(R.id.list_search_results_item_icon);

            name.setText(file.mName);
            // A null MIME sets an empty string, so a recycled row does not keep the previous
            // file's text.
            if (file.mMime != null) {
            	info.setText(file.mMime);
            } else {
                info.setText("");
            }
            fileIcon.setFileMetaData(file);

            // The tag is what the item click listener reads to open the file.
            view.setTag(file);
            return view;
        }
    }
}
