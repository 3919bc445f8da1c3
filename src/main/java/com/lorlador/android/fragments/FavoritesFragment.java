/*
 * Shows the user's favorite files in a list backed by a database cursor, with a progress bar and
 * cancel toggle on rows whose download is unfinished. A FavoritesLoader picks a query from the
 * current category title, search filter and sort type. onLoadFinished swaps its cursor into
 * FavoritesAdapter, which builds one metadata object per row and stores it as the row view's tag
 * for the click handler. A local broadcast receiver keeps the latest download percentage and file
 * and asks the adapter to rebind. Unfavoriting goes through a confirmation dialog whose result
 * comes back through onActivityResult.
 */
package com.lorlador.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorDebug;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.ConfirmUnfavoriteDialog;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.tasks.GetDownloadCountTask;
import com.lorlador.android.utils.AsyncLoader;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.StorageUtil;
import com.lorlador.android.views.FileIconView;

import java.util.LinkedHashMap;

/**
 * The FavoritesFragment displays favorite files in a list from a cursor.
 */
public class FavoritesFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = FavoritesFragment.class.getSimpleName();

	/**
	 * Tag the confirmation dialog is shown under; the cancel handler looks it up so a second
	 * dialog is not opened while one is showing.
	 */
	private static final String CONFIRM_UNFAVORITE_DLG_TAG = "confirmUnfavorite";

	/**
	 * Loader id used by initLoader and restartLoader; onCreateLoader builds a FavoritesLoader only
	 * for this id and returns null for any other.
	 */
	private static final int LOADER_FAVORITES = 1;
	/**
	 * Request code set on the confirmation dialog as its target request code; onActivityResult
	 * only acts on this value.
	 */
	private static final int UNFAVORITE_DLG = 1;

	private ListView mFavoritesList;

	private DownloadReceiver mDownloadReceiver;

	private IntentFilter mDownloadFilter;
	/**
	 * Search text handed to each new FavoritesLoader; when it is non-empty and the result is
	 * empty, onLoadFinished shows the no-results text instead of the empty-favorites message.
	 */
	protected String mCurrentFilter;
	private FavoritesAdapter mFavoritesAdapter;
	/**
	 * Cancel toggle of the row last tapped; onActivityResult unchecks it when the dialog returns,
	 * whether or not the file was unfavorited.
	 */
	private ToggleButton mCurrentCancel = null;
	/**
	 * Category title compared against the favorites_fragment_titles array to choose which query
	 * the loader runs.
	 */
	private String mfavoriteTitle;
	private ApplicationPreferences mPrefs;
	private Button mResumeButton;
	private ImageView mEmptyImageView;
	private TextView mEmptyTextView1;
	private TextView mEmptyTextView2;

	public static FavoritesFragment newInstance(String favoriteTitle) {
		FavoritesFragment f = new FavoritesFragment();
		f.mfavoriteTitle = favoriteTitle;
		// kept in the arguments too, so a fragment the system recreates has it
		Bundle args = new Bundle();
		args.putString("favorite_title", favoriteTitle);
		f.setArguments(args);
		return f;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field set by newInstance wins; after the system recreates the fragment it is null,
		// and the title is read back from the arguments.
		if (mfavoriteTitle == null && getArguments() != null) {
			mfavoriteTitle = getArguments().getString("favorite_title");
		}
		mPrefs = new ApplicationPreferences(getActivity());
		mDownloadReceiver = new DownloadReceiver();
		mDownloadFilter = new IntentFilter("com.lorlador.android.ACTION_DOWNLOAD_IN_PROGRESS");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadReceiver, mDownloadFilter);
		setHasOptionsMenu(true);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorites, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mFavoritesList = (ListView) view.findViewById(R.id.favorites_list);
		// The adapter starts without a cursor; rows appear only once onLoadFinished swaps in the
		// loader's result.
		mFavoritesAdapter = new FavoritesAdapter(getActivity(), null, 0);
		mFavoritesList.setAdapter(mFavoritesAdapter);
		
		mResumeButton = (Button) view.findViewById(R.id.favorites_resume);
		mResumeButton.setVisibility(View.GONE);
		refreshResumeButton();

		View emptyView = view.findViewById(R.id.favorites_list_empty_view);
		mEmptyTextView1 = (TextView) view.findViewById(R.id.favorite_empty_textview1);
		mEmptyTextView2 = (TextView) view.findViewById(R.id.favorite_empty_textview2);
		mEmptyImageView = (ImageView) view.findViewById(R.id.favorite_empty_imageview);
		
		// Until the first load finishes, the empty view shows a loading message and no image;
		// onLoadFinished replaces this text when the result is empty.
		mEmptyTextView1.setText(R.string.folder_loading_message);
		mEmptyTextView2.setText("");
		mEmptyImageView.setVisibility(View.GONE);

		mFavoritesList.setEmptyView(emptyView);
		mFavoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the metadata object bindView built for this row, so the click acts on
				// the same values the row shows.
				NewInfraFileMetaData file = (NewInfraFileMetaData) view.getTag();
				// A finished file opens through a mime-based intent, and nothing happens if none
				// is found; an unfinished one only gets an alert saying it is still downloading.
				if (file.mDownloadComplete) {
					Intent action = getIntentForFile(file);
					if (action != null) {
						startActivity(action);
					}
				} else {
					ErrorAlertDialogFragment f = ErrorAlertDialogFragment.newInstance(null, getActivity().getString(R.string.favorite_downloading_message), false);
					f.show(getFragmentManager(), null);
				}
			}

		});
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle b = new Bundle();
		int sort = mPrefs.getFavoritesSortType();
		b.putInt("sort_by", sort);
		// The saved sort goes in the bundle; initLoader reuses an existing loader with this id, so
		// after a configuration change the last result is delivered again rather than queried
		// anew.
		getLoaderManager().initLoader(LOADER_FAVORITES, b, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadReceiver, mDownloadFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Broadcasts sent while paused are not received; rows keep the last stored percentage
		// until the next one arrives.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case UNFAVORITE_DLG:
			if (resultCode == Activity.RESULT_OK) {
				// The dialog's result intent carries the file name under "file_name", which is put
				// into the toast text.
				String filename = data.getExtras().getString("file_name").toString();
				Toast.makeText(getActivity(), getString(R.string.notification_favorites_cancel, filename), Toast.LENGTH_LONG).show();
			}

			if (mCurrentCancel != null)
				mCurrentCancel.setChecked(false);
			break;
		}
	}

	public int getListItemCount() {
		// Counts the child views the ListView holds now, which are the visible rows and not the
		// adapter's total; for example 8 children with 1 header give 7.
		return mFavoritesList.getChildCount() - mFavoritesList.getHeaderViewsCount();
	}

	/**
	 * A null title is ignored; otherwise the loader is restarted with the saved sort so a new
	 * FavoritesLoader captures the new title. The timer started here is ended in onLoadFinished
	 * with the row count.
	 */
	public void requery(String favoriteTitle) {
		if (favoriteTitle != null) {
			LorladorDebug.beginTimer("Favorites");
			mfavoriteTitle = favoriteTitle;
			Bundle b = new Bundle();
			int sort = mPrefs.getFavoritesSortType();
			b.putInt("sort_by", sort);
			getLoaderManager().restartLoader(LOADER_FAVORITES, b, this);
		}

	}
	
	
	private Intent getIntentForFile(final NewInfraFileMetaData file) {
		Bundle b = null;
		// Substring checks: a mime such as "image/jpeg" gets the favorites photo action and an
		// audio type the music action; any other type passes a null bundle.
		if(file.mMime.contains("image")) {
			b = new Bundle();
			b.putString("com.lorlador.android.ACTION", "com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FAVORITES");
		} else if (file.mMime.contains("audio")) {
			b = new Bundle();
			b.putString("com.lorlador.android.ACTION", "com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FAVORITES");
		}
	    return LorladorUtil.getIntentForMime(getActivity(), file, b);
	}

	/**
	 * Unlike requery, uses the given sort and then saves it to preferences, so later requery and
	 * onActivityCreated calls reuse it.
	 */
	public void sortListBy(int sort, String favoriteTitle) {
		if (favoriteTitle != null) {
			mfavoriteTitle = favoriteTitle;
			Bundle b = new Bundle();
			b.putInt("sort_by", sort);
			getLoaderManager().restartLoader(LOADER_FAVORITES, b, this);
			mPrefs.setFavoritesSortType(sort);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		// Without arguments the sort defaults to 0.
		int sort = 0;
		if (args != null) {
			sort = args.getInt("sort_by");
		}
		switch (id) {
		case LOADER_FAVORITES:
			// The loader copies the filter and title now; later changes to these fields only take
			// effect after restartLoader builds a new loader.
			FavoritesLoader favoritesloader = new FavoritesLoader(getActivity(), mCurrentFilter, sort, mfavoriteTitle);
			loader = (Loader<Cursor>) favoritesloader;
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mFavoritesAdapter != null) {
			// swapCursor hands back the old cursor without closing it, leaving its closing to the
			// loader that produced it.
			mFavoritesAdapter.swapCursor(cursor);
		}
		if (mFavoritesAdapter != null && mFavoritesAdapter.getCount() == 0) {

				// A non-empty filter means an empty result is a search miss, so the loading line
				// and image are hidden and only the no-results text shows.
				if (mCurrentFilter != null && !mCurrentFilter.isEmpty()) {
					mEmptyTextView1.setVisibility(View.INVISIBLE);
					mEmptyTextView2.setText(R.string.search_no_results_fonud);
					mEmptyImageView.setVisibility(View.INVISIBLE);
				} else {
					mEmptyTextView1.setText(R.string.favorite_empty_message1);
					mEmptyTextView1.setVisibility(View.VISIBLE);
					mEmptyTextView2.setText(R.string.favorite_empty_message2);
					mEmptyImageView.setVisibility(View.VISIBLE);
				}
		}
		LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();
		
		// The timer is ended only for a non-null cursor; a cursor with 12 rows records items as
		// "12".
		if(cursor != null){
		info.put("items", ((Integer)cursor.getCount()).toString());
		LorladorDebug.endTimer("Favorites", info);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mFavoritesAdapter != null) {
			// Drops the adapter's reference so it stops reading a cursor the loader is about to
			// release.
			mFavoritesAdapter.swapCursor(null);
		}
	}

	/**
	 * the favorite adapter.
	 */
	private class FavoritesAdapter extends CursorAdapter {

		private LayoutInflater mInflater;

		public FavoritesAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			FileIconView icon = (FileIconView) view.findViewById(R.id.list_favorites_item_icon);
			TextView name = (TextView) view.findViewById(R.id.list_favorite_item_title);
			TextView info = (TextView) view.findViewById(R.id.list_favorite_item_info);
			final ProgressBar pb = (ProgressBar) view.findViewById(R.id.list_favorite_progressbar);
			final ToggleButton cancel = (ToggleButton) view.findViewById(R.id.list_favorite_cancel);
			final TextView percentage = (TextView) view.findViewById(R.id.list_favorite_item_percentage);
			final RelativeLayout pblayout = (RelativeLayout) view.findViewById(R.id.list_favorite_progress_layout);

			// A new metadata object per bind, since row views are recycled; the cancel listener
			// and the row tag both use this same object.
			final NewInfraFileMetaData fav = new NewInfraFileMetaData();
			NewInfraFileMetaData.mapMetaFromCursor(cursor, fav);
			view.setTag(fav);
			// Percentages from the receiver are shown on a 0 to 100 scale.
			pb.setMax(100);

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Remembered so onActivityResult can uncheck this toggle once the dialog
					// closes.
					mCurrentCancel = cancel;
					if (getFragmentManager().findFragmentByTag(CONFIRM_UNFAVORITE_DLG_TAG) == null) {
						ConfirmUnfavoriteDialog dlgFragment = ConfirmUnfavoriteDialog.newInstance(fav, fav.mIsFavorite);
						getFragmentManager().beginTransaction();
						// Target fragment and request code route the dialog's result back to this
						// fragment's onActivityResult.
						dlgFragment.setTargetFragment(FavoritesFragment.this, UNFAVORITE_DLG);
						dlgFragment.show(getFragmentManager(), CONFIRM_UNFAVORITE_DLG_TAG);
					}
				}

			});

			icon.setFileMetaData(fav);
			name.setText(fav.mName);
			// Size is stored as text; if it does not parse as a long, the info text is left as it
			// was.
			try {
				info.setText(StorageUtil.humanReadableByteCount(Long.valueOf(fav.mSize), true));
			} catch (NumberFormatException e) {
			}

			if (fav.mDownloadComplete) {
				pb.setVisibility(View.INVISIBLE);
				percentage.setVisibility(View.INVISIBLE);
				pblayout.setVisibility(View.GONE);
			} else {

				pb.setVisibility(View.VISIBLE);
				percentage.setVisibility(View.VISIBLE);
				pblayout.setVisibility(View.VISIBLE);
				
				// Only the row whose name equals that of the file in the last broadcast shows its
				// percentage; every other unfinished row shows 0%.
				if (mDownloadReceiver != null && mDownloadReceiver.getFile() != null && mDownloadReceiver.getFile().mName.equals(name.getText().toString())) {
					pb.setProgress(mDownloadReceiver.getPercentage());
					percentage.setText(Integer.toString(mDownloadReceiver.getPercentage()) + "%");
				} else {
					pb.setProgress(0);
					percentage.setText("0%");
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.list_favorites_item, null);
			return view;
		}
	}

	private class DownloadReceiver extends BroadcastReceiver {

		/**
		 * Holds only the latest broadcast's values; each new broadcast overwrites them.
		 */
		private int percentage = 0;
		private NewInfraFileMetaData file = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reset first so a null intent yields 0%, while the previously received file is kept.
			percentage = 0;
			if (intent != null) {
				percentage = intent.getIntExtra("download_percentage_done", 0);
				file = intent.getParcelableExtra("download_filemetadata");
			}
			if (mFavoritesAdapter != null) {
				// Rebinds the visible rows so bindView reads the new percentage and file.
				mFavoritesAdapter.notifyDataSetChanged();
			}
		}

		public NewInfraFileMetaData getFile() {
			return file;
		}

		public int getPercentage() {
			return percentage;
		}
	}

	/**
	 * Static, so it keeps no reference to the fragment; all its inputs arrive through the
	 * constructor.
	 */
	private static class FavoritesLoader extends AsyncLoader<Cursor> {

		private NewInfraLorladorDatabase mDb;
		private String mFilter;
		private int mSort;
		private String[] mTitles;
		private String mFavoriteTitle;
		private Context mContext;

		public FavoritesLoader(Context context, String filter, int sort, String favoriteTitle) {
			super(context);
			mDb = NewInfraLorladorDatabase.getInstance(context);
			mFilter = filter;
			mSort = sort;
			mFavoriteTitle = favoriteTitle;
			mContext = context;
		}

		@Override
		public Cursor loadInBackground() {
			// The title array is read at load time; only its first five entries select a query.
			mTitles = mContext.getResources().getStringArray(R.array.favorites_fragment_titles);
			Cursor c = null;

			// A null title, or one matching none of the entries, returns a null cursor, which
			// leaves the list empty.
			if (mFavoriteTitle == null) {
				c = null;
			} else if (mFavoriteTitle.equals(mTitles[0])) {
				// The first title selects all favorites through getDownloads with these flag
				// values plus the filter and sort.
				int isFav = 1;
				int isHidden = -1;
				c = mDb.getDownloads(isFav, isHidden, mFilter, mSort);
			} else if (mFavoriteTitle.equals(mTitles[1])) {
				// Each of the remaining titles passes its own media-type pattern to
				// getFileFromFavorites with the same filter and sort.
				c = mDb.getFileFromFavorites("%image%", mFilter, mSort);
			} else if (mFavoriteTitle.equals(mTitles[2])) {
				c = mDb.getFileFromFavorites("%video%", mFilter, mSort);
			} else if (mFavoriteTitle.equals(mTitles[3])) {
				c = mDb.getFileFromFavorites("%audio%", mFilter, mSort);
			} else if (mFavoriteTitle.equals(mTitles[4])) {
				c = mDb.getFileFromFavorites("%txt%", mFilter, mSort);
			}

			return c;
		}
	}

	public void refreshResumeButton() {
		// Hands the activity, the count 1 and the resume button to a GetDownloadCountTask and
		// starts it; the button was hidden in onViewCreated before this call.
		GetDownloadCountTask getcountTask = new GetDownloadCountTask(getActivity(), 1, mResumeButton);
		getcountTask.execute();

	}

}
