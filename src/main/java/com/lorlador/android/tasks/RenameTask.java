/*
 * Renames a file or folder on the server in the background and writes the result into the local
 * database. For a favorite, it also renames the local file record while the file observer on that
 * copy is paused. onPostExecute then dismisses the progress dialog, shows a centered toast and
 * broadcasts a success or failure action that carries the requested name.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.services.LorladorLocalFileObserverService;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

public class RenameTask extends LorladorBaseTask<Object, Void, Boolean> {
	private static final String TAG = DeleteTask.class.getSimpleName();
	private Context mContext;
	private DialogFragment mDialog;
	private NewInfraFileMetaData mMeta;
	private String mErrorMessage = null;
	private String mNewName;
	public RenameTask(Context context, DialogFragment dialog) {
		super();
		FlurryAgent.logEvent("rename_File");
		this.mContext = context;
		this.mDialog = dialog;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Boolean doInBackground(Object... params) {
		boolean renameSuccessful = false;
		// Callers pass the file metadata first and the new name, as a String, second.
		mMeta = (NewInfraFileMetaData) params[0];
		mNewName = (String) params[1];
		String oldname = mMeta.mName;
		try {
            NewInfraFileMetaData meta = NewInfraLorladorApi.getInstance(
                    mContext).renameFile(mMeta, mNewName);
            if (meta != null) {
            	NewInfraLorladorDatabase.getInstance(mContext).renameItem(meta);
                // This is set as soon as the database rename returns. An exception in the favorite
                // steps below is then logged, but the task still reports success.
                renameSuccessful = true;
                meta.mIsFavorite = mMeta.mIsFavorite;
                if (mMeta.mIsFavorite) {
                    meta.mLocalPath = mMeta.mLocalPath;
                    // The observer on the local copy is stopped before the favorite record is
                    // renamed. It is then added again on meta.mLocalPath with its MIME type, so
                    // nothing is watched while the local record changes.
                    LorladorLocalFileObserverService.getInstance()
                            .stopObserver(meta.mLocalPath);
                    NewInfraLorladorDatabase.getInstance(mContext)
                            .renameFavoriteLocalfile(oldname, meta);
                    LorladorLocalFileObserverService.getInstance().addObserver(
                            meta.mLocalPath, meta.mMime);
                }

            }
		} catch (final RequestErrorException ree) {
			// A server error message is kept for the toast. Other exceptions only log, which
			// leaves mErrorMessage null.
			mErrorMessage = ree.getMessage();
		} catch (Exception e) {
			LogUtil.e(TAG, "Failed to rename: " + e.getMessage());
			e.printStackTrace();
		}
		return renameSuccessful;
	}

	@Override
	protected void onPostExecute(Boolean renameSuccessful) {
		String action;
		String toastMessage;
		if (mDialog != null) {
			// The dialog is dismissed allowing state loss because the task may finish after the
			// host has saved its state.
			mDialog.dismissAllowingStateLoss();
		}
		if (renameSuccessful) {
			action = "com.lorlador.android.ACTION_RENAME_SUCCESS";
			if ("folder".equalsIgnoreCase(mMeta.mType))
			{
				toastMessage = mContext.getString(R.string.rename_success, mContext.getString(R.string.rename_file_type_folder));
			}
			else
			{
				toastMessage = mContext.getString(R.string.rename_success,mContext.getString(R.string.rename_file_type_file));
			}
		} else {
			action = "com.lorlador.android.ACTION_RENAME_FAILED";
			// The server's message wins when present; otherwise the generic rename_failed text is
			// shown.
			toastMessage = mErrorMessage;
			if (toastMessage == null) {
				toastMessage = mContext.getString(R.string.rename_failed);
			}
		}
		Toast toast = Toast.makeText(mContext, toastMessage,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		// The broadcast goes out for both outcomes and always carries the requested name, even
		// when the rename failed.
		Intent renameResult = new Intent(action);
		renameResult.putExtra("renamed_filename", mNewName);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(renameResult);
	}
}
