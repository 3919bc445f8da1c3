/*
 * Builds a hidden admin screen that shows and edits the API server address, shows free external
 * storage in megabytes and resolves the server host to an IP address. The URL field is prefilled
 * from the API singleton, and the apply button saves the trimmed text to ApplicationPreferences.
 * The IP lookup runs in an AsyncTask whose result is written into a TextView. Two switches reflect
 * and persist preference flags: debug logging, which also changes LogUtil's mode, and analytics.
 * The request cache button goes through the shared onClick, while the URL button has its own
 * listener.
 */
package com.lorlador.android.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.RequestCacheUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AdminSecretMenu extends Activity implements View.OnClickListener {

	private Button mClearFacebook;
	private Button mClearRequestCache;
	private TextView mServerIp;
	private TextView mAvailableStorage;
	private EditText mServerUrl;
	private Button mServerUrlSet;
	private ApplicationPreferences mPrefs;
	private Switch mLoggingSwitch;
	private Switch mAnalyticsSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_admin_secret_menu);

		mPrefs = new ApplicationPreferences(this);

		mClearFacebook = (Button) findViewById(R.id.secret_menu_clear_facebook_session);
		mClearFacebook.setOnClickListener(this);
		mClearRequestCache = (Button) findViewById(R.id.secret_menu_clear_request_cache);
		mClearRequestCache.setOnClickListener(this);
		mServerIp = (TextView) findViewById(R.id.secret_menu_server_ip);
		mAvailableStorage = (TextView) findViewById(R.id.secret_menu_storage);
		mServerUrl = (EditText) findViewById(R.id.secret_menu_server_url);
		// Shows the host the API singleton currently reports, so the admin edits the live value
		// and not a blank field.
		mServerUrl.setText(NewInfraLorladorApi.getInstance(this).getHost());
		mServerUrlSet = (Button) findViewById(R.id.secret_menu_server_url_apply);
		mServerUrlSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming drops stray spaces or line breaks typed around the URL before it is
				// stored.
				String url = mServerUrl.getText().toString().trim();
				mPrefs.setServerUrl(url);
				Toast.makeText(getApplicationContext(), "Setting server url to: " + url, Toast.LENGTH_LONG)
						.show();
			}
		});
		// Must be looked up before setupAnalytics below, which reads and wires this field.
		mAnalyticsSwitch = (Switch) findViewById(R.id.secret_menu_analytics_switch);

		getStorage();
		// The DNS lookup goes to a background thread because Android rejects network work on the
		// main thread.
		new IpTask().execute();

		mLoggingSwitch = (Switch) findViewById(R.id.secret_menu_logging_switch);
		setupLogginSwitch();
		setupAnalytics();
	}

	private void setupLogginSwitch() {
		// The saved state is applied before the listener is attached, so this initial setChecked
		// does not write back to preferences.
		mLoggingSwitch.setChecked(mPrefs.isDebugLogginOn());

		mLoggingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.setDebugLoggin(isChecked);
				LogUtil.setDebuggingMode(isChecked);
				NewInfraLorladorApi.trustAllHosts(isChecked);
			}
		});
	}

	private void setupAnalytics() {
		mAnalyticsSwitch.setChecked(mPrefs.isLorladorAnalyticsOn());

		mAnalyticsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.setLorladorAnalyticsOn(isChecked);
			}
		});
	}

	private void getStorage() {
		// Whatever megabytesAvailable returns is shown as is, with an " MB" suffix added.
		mAvailableStorage.setText(LorladorUtil.megabytesAvailable(Environment.getExternalStorageDirectory()) + " MB");
	}

	@Override
	public void onClick(View v) {
		// Only the request cache button is dispatched here; the URL apply button uses its own
		// anonymous listener.
		int id = v.getId();
		switch (id) {

		case R.id.secret_menu_clear_request_cache:
			RequestCacheUtil.clearCache();
			break;

		}

	}

	private class IpTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String ip = null;

			try {
				// Uri.parse(...).getHost() keeps only the host part of the stored URL, dropping
				// the scheme, port and path, because InetAddress expects a bare host name.
				InetAddress address = InetAddress.getByName(Uri.parse(NewInfraLorladorApi.getInstance(AdminSecretMenu.this).getHost()).getHost());
				ip = address.getHostAddress();

			} catch (UnknownHostException e1) {
				// On failure ip stays null, which onPostExecute passes to setText and the TextView
				// shows as empty.
				e1.printStackTrace();
			}

			return ip;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so the view can be updated directly.
			mServerIp.setText(result);
		}

	}

}
