package com.lorlador.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.fragments.dialogs.LorladorSignInFragment;

import java.io.IOException;

/**
 * Signs in with the signed token request; on success the session is stored, the previous
 * account's local data is dropped and the profile is fetched.
 */
public class LorladorSignInTask extends AsyncTask<AuthenticationFields, Void, String> {

    private final LorladorSignInFragment mFragment;
    private final Context mContext;

    /** Sign-in through another service (socialAuth) is not offered: it signs in by password. */
    public LorladorSignInTask(LorladorSignInFragment fragment, boolean socialAuth) {
        mFragment = fragment;
        mContext = fragment.getActivity().getApplicationContext();
    }

    /** Returns null on success, else the message to show. */
    @Override
    protected String doInBackground(AuthenticationFields... auths) {
        Context context = mContext;
        try {
            NewInfraLorladorApi.getInstance(context).authenticate(auths[0]);
            NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(context);
            db.signOutClearTables();
            db.deleteFileStructureTable();
            VolleyRequestManager.getInstance(context).getProfile();
            VolleyRequestManager.getInstance(context).getUserContentUrl();
            return null;
        } catch (IOException e) {
            return context.getString(R.string.general_network_error);
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        if (errorMessage == null) {
            mFragment.loginSuccess();
        } else {
            mFragment.loginFailed(errorMessage);
        }
    }
}
