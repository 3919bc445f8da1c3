/*
 * Counts the pending uploads and pending downloads for a file on a background thread. On the UI
 * thread it then passes those counts to QuickAction.setup to build a popup anchored to a toggle
 * button. AsyncTask runs doInBackground before onPostExecute, so both counts are filled in before
 * the popup is built. The button is shown only when the popup ends up with at least one item.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ToggleButton;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.views.QuickAction.QuickAction;

public class QueryDBforQuickActionTask extends AsyncTask<Void, Void, Void> {
	private Context mContext;
	private NewInfraFileMetaData mFile;
	private int mCursorPosition;
	private View mView;
	private ToggleButton mQuickAction;
	private QuickAction.LorladorQuickActionItemClickListener mQuickActionListener;
	/**
	 * Written in doInBackground and read in onPostExecute; stays zero until the background step
	 * has run.
	 */
	private int mNuploadcountInFolder = 0;
	private int mNdownloadcountInFolder = 0;
	private boolean mbFromMyDrive = false;
	
	public QueryDBforQuickActionTask (final Context context, final NewInfraFileMetaData file, final int cursorPosition, View view, ToggleButton quickButton, QuickAction.LorladorQuickActionItemClickListener quickActionListener, boolean bFromMyDrive) {
		mContext = context;
		mFile = file;
		mCursorPosition = cursorPosition;
		mView = view;
		mQuickAction = quickButton;
		mQuickActionListener = quickActionListener;
		mbFromMyDrive = bFromMyDrive;
	}
	@Override
	protected Void doInBackground(Void... params) {
		// Both lookups run off the UI thread; the upload count is scoped to the signed-in email
		// from the preferences.
		NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(mContext);
		ApplicationPreferences prefs = new ApplicationPreferences(mContext);
		
		mNuploadcountInFolder = db.getUploadCountInFolderForAccount(prefs.getEmail(), mFile);
		mNdownloadcountInFolder = db.getCountDownloadPendingOnPath(mFile);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		QuickAction qa = new QuickAction(mContext);
		QuickAction.setup(mContext, qa, mFile, mbFromMyDrive, mNuploadcountInFolder, mNdownloadcountInFolder);
		if(qa.getActionItemCount() > 0) {
			qa.setOnActionItemClickListener(mQuickActionListener, mCursorPosition);
			qa.setFileMeta(mFile);
			qa.setItemView(mView);
			qa.show(mQuickAction);
			// Unchecking the toggle when the popup closes keeps the button's checked state in step
			// with whether the popup is open.
			qa.setOnDismissListener(new QuickAction.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					mQuickAction.setChecked(false);
				}
			});
			mQuickAction.setVisibility(View.VISIBLE);
		} else {
			// With no items there is nothing to show, so the button is hidden but still keeps its
			// layout space.
			mQuickAction.setVisibility(View.INVISIBLE);
		}
	}

}
