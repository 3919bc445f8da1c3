/*
 * Creates a new account through the API on a background thread. On success it clears the local
 * tables and the file structure table, then requests the new profile and content URL.
 * onPostExecute dismisses the dialog and finishes the activity. The result code is 2002 after an
 * error and 2001 after a successful sign-up.
 */
package com.lorlador.android.tasks;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.utils.LorladorUtil;

import java.io.IOException;

public class SignUpTask extends AsyncTask<Void, Void, Void>{
	private AuthenticationFields mAuth;
	private FragmentActivity mActivity;
	private DialogFragment mDialog;
	private String mErrorMessage = null;
	private boolean mSignUpSuccess = false;
	
	public SignUpTask(FragmentActivity activity, AuthenticationFields auth, String accessToken, DialogFragment dialog) {
		mActivity = activity;
		mAuth = auth;
		if ((dialog != null) && (dialog instanceof DialogFragment)) {
			mDialog = dialog;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(mActivity);
		try {
			mSignUpSuccess = api.newAccount(mAuth);
			if (mSignUpSuccess) {
				// The local tables are cleared before the profile and content URL requests are
				// made for the new account.
				NewInfraLorladorDatabase.getInstance(mActivity).signOutClearTables();
				NewInfraLorladorDatabase.getInstance(mActivity).deleteFileStructureTable();
				VolleyRequestManager.getInstance(mActivity).getProfile();
				VolleyRequestManager.getInstance(mActivity).getUserContentUrl();
			}
		} catch (SessionExpiredException e) {
			// Session expiry sets no error message, so onPostExecute neither toasts nor finishes
			// the activity here. The same happens when newAccount returns false.
			LorladorUtil.sessionExpired(mActivity);
		} catch (RequestErrorException ree) {
			mErrorMessage = ree.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			// Network failures get a generic, readable message in place of the raw exception text.
			mErrorMessage = mActivity.getString(R.string.general_network_error);
		} catch (Exception e) {
			e.printStackTrace();
			mErrorMessage = e.getMessage();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if ( mDialog != null ) {
			mDialog.dismissAllowingStateLoss();
		}
        if (mErrorMessage != null) {
            Toast.makeText(mActivity.getApplicationContext(),
                    mErrorMessage, Toast.LENGTH_LONG).show();
            // An error takes priority over success when choosing the result code.
            mActivity.setResult(2002);
            mActivity.finish();
        } else if (mSignUpSuccess) {
			mActivity.setResult(2001);
			mActivity.finish();
        }

	}
}
