/*
 * Runs the settings screen. The transfer switches write straight to ApplicationPreferences. The
 * passcode and camera switches hand off to another screen or dialog, and are resynced from
 * preferences on resume or when mHandler gets a message. updateProfileInfo paints the profile
 * fields from preferences at three points: once from cached values when the view is built, again
 * when the loader's background profile request finishes, and again when a profile-refresh
 * broadcast arrives while the fragment is resumed. The cache size is measured on a worker thread
 * and posted back through mHandler; clearing the cache runs an AsyncTask that measures it again
 * when done.
 */
package com.lorlador.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.LorladorConstants;
import com.lorlador.android.R;
import com.lorlador.android.activities.PasscodeLockActivity;
import com.lorlador.android.activities.WebViewActivity;
import com.lorlador.android.analytics.AnalyticsManager;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.fragments.dialogs.ConnectCameraDialogFragment;
import com.lorlador.android.fragments.dialogs.LogOutFragment;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.NotificationUtil;
import com.lorlador.android.utils.StorageUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.lorlador.android.utils.UploadUtility;
import com.lorlador.android.views.HyperlinkTextView;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class SettingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Boolean> {

	private static final String TAG = SettingsFragment.class.getSimpleName();
	
	/**
	 * Loader id passed to restartLoader in onResume and matched in onCreateLoader.
	 */
	private static final int GET_PROFILE_INFO_LOADER = 2000;

	private SwitchCompat mUploadOnWifi;
	private SwitchCompat mDonwloadOnWifi;
	private SwitchCompat mPasscodeLock;
	private SwitchCompat mConnectCamera;
	private TextView mName;
	private TextView mUserId;
	private TextView mAccountType;
	private TextView mAppVersion;
	private TextView mAccountUsage;
	private TextView mRetrieveAccountError;
	private TextView mCacheSize;
	private Button mManageAccount;
	private Button mClearCache;
	private Button mLogOut;
	private HyperlinkTextView mTermsAndConditions;
	private ApplicationPreferences mPrefs;
	
	private TextView upgradeButtonText;

	private LinearLayout mAccountUsageRow;
	private LinearLayout mAccountStandingRow;
	
	private TextView mAccountStanding;
	private SwitchCompat mFileTransferNotifications;
	private TableRow mOpenSourceLicensesRow;

	/**
	 * Message codes switched on by mHandler; the camera code is also given to the connect-camera
	 * dialog so it can ask for a switch resync.
	 */
	public static final int MESSAGE_REFRESH_CAMERA_BUTTON = 1001;
	public static final int MESSAGE_REFRESH_CACHE_SIZE = 1002;

	private TableRow mConnectCameraTableRow;

	public static SettingsFragment newInstance() {
		SettingsFragment f = new SettingsFragment();
		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields such as mHandler and mPrefs survive activity recreation, while every view
		// reference is looked up again in onViewCreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_settings, container, false);
	    return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPrefs = new ApplicationPreferences(getActivity());

	    upgradeButtonText = (TextView) view.findViewById(R.id.upgrade_button_text);
				    
		mUploadOnWifi = (SwitchCompat) view.findViewById(R.id.settings_upload_on_wifi);
		// Turning wifi-only off starts pending uploads at once; turning it on just stores the
		// flag.
		mUploadOnWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.setOnlyUploadOnWifi(isChecked);
				FlurryAgent.logEvent("settings_OnlyuploadWiFi_v1");
				if(!isChecked){
					UploadUtility.startUploads(getActivity(), -1, false);
				}
			}
		});
		// The listener is attached before the stored value is applied. If setChecked(true) changes
		// the state, it fires the listener, which rewrites the same value and logs the event.
		boolean uploadWifi = mPrefs.onlyUploadOnWifi();
		if(uploadWifi){
			mUploadOnWifi.setChecked(true);
		}

		mDonwloadOnWifi = (SwitchCompat) view.findViewById(R.id.settings_download_on_wifi);
		mDonwloadOnWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.setOnlyDownloadOnWifi(isChecked);
	        	FlurryAgent.logEvent("settings_OnlyDownloadonWiFI_v1");
	        	// Mirrors the upload switch: leaving wifi-only mode starts downloads immediately.
	        	if(!isChecked){
	        		DownloadUtil.startDownload(getActivity());
	        	}
			}
		});
		boolean downloadWifi = mPrefs.onlyDownloadOnWifi();
		if(downloadWifi){
			mDonwloadOnWifi.setChecked(true);
		}
		
		mFileTransferNotifications = (SwitchCompat) view.findViewById(R.id.settings_file_transfer_notifications);
		mFileTransferNotifications.
			setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					FlurryAgent.logEvent("settings_Filetransfernotifications_v1");
					// Turning notifications off also removes those already showing, not only
					// future ones.
					if(isChecked) 
					{
						mPrefs.setApplicationFileTransferNotifications(true);	
					}
					else 
					{
						mPrefs.setApplicationFileTransferNotifications(false);
						// Dismiss all file transfer notifications.
						NotificationUtil.dismissNotification(getActivity(), 1001);
						NotificationUtil.dismissNotification(getActivity(), 1004);
						NotificationUtil.dismissNotification(getActivity(), 1002);
						NotificationUtil.dismissNotification(getActivity(), 1003);
					}
				}
			});

		boolean bFileTransferNotification = mPrefs.getApplicationFileTransferNotifications();
		if(bFileTransferNotification)
		{
			mFileTransferNotifications.setChecked(true);
		}
		
		// The passcode and camera switches get their listeners in onResume, after their state is
		// set from preferences, so syncing does not open the passcode screen or camera dialog.
		mPasscodeLock = (SwitchCompat) view.findViewById(R.id.settings_passcode_lock);
		
		
		mConnectCamera = (SwitchCompat) view.findViewById(R.id.settings_connect_camera);
		
		mConnectCameraTableRow = (TableRow) view.findViewById(R.id.settings_connect_camera_row);
		
		mName = (TextView) view.findViewById(R.id.settings_user_name);
		mUserId = (TextView) view.findViewById(R.id.settings_user_user_id);
		mAccountType = (TextView) view.findViewById(R.id.settings_user_account_type);
		mAccountUsage = (TextView) view.findViewById(R.id.settings_user_usage);
		mAccountUsageRow = (LinearLayout) view.findViewById(R.id.settings_user_usage_row);
		mAccountStanding = (TextView) view.findViewById(R.id.settings_user_account_standing);
		mAccountStandingRow = (LinearLayout) view.findViewById(R.id.account_standing_row);	
		mOpenSourceLicensesRow = (TableRow) view.findViewById(R.id.settings_open_source_licenses_row);
		mAppVersion = (TextView) view.findViewById(R.id.settings_app_version);
		mManageAccount = (Button) view.findViewById(R.id.settings_account_management);
		mManageAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				mPrefs.getAccountPlanType();
				
				FlurryAgent.logEvent("settings_upgrade_v1");
				AnalyticsManager.getInstance(getActivity()).logEvent("view", "user.account.manage");
				
				// The call-to-action link comes from preferences that the profile refresh fills,
				// and it opens in WebViewActivity.
				String link = mPrefs.getCTAValue();				
				SettingsFragment.this.launchWebView(link);
				
			}
			
		});
		
		mRetrieveAccountError = (TextView) view.findViewById(R.id.settings_account_error_message);
		
		mCacheSize = (TextView) view.findViewById(R.id.settings_cache_size);
		mClearCache = (Button) view.findViewById(R.id.settings_cache_clear_button);
		mClearCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_clearcache_v1");
				clearCache();
				
			}
			
		});
		
		mLogOut = (Button) view.findViewById(R.id.settings_log_out);
		mLogOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("settings_unlinkphone_v1");
				// Logging out is handed to a dialog fragment rather than done here.
				LogOutFragment logout = LogOutFragment.newInstance();
				logout.show(getFragmentManager(), null);
			}
		});
		
		mTermsAndConditions = (HyperlinkTextView) view.findViewById(R.id.settings_terms_and_conditions);
		mTermsAndConditions.setHyperLink(TurnkeyConfig.getTOSLink(getActivity()));
		
		TableRow privacyPolicyRow = (TableRow)view.findViewById(R.id.settings_privacy_policy);
		
		// Both null and an empty string count as having no open-source URL.
		if((TurnkeyConfig.getOpenSourceUrl(getActivity()) != null) && (!TurnkeyConfig.getOpenSourceUrl(getActivity()).isEmpty())){
			mOpenSourceLicensesRow.setVisibility(View.VISIBLE);
			
			HyperlinkTextView hyperlink = (HyperlinkTextView) view.findViewById(R.id.settings_open_source_licenses);
			hyperlink.setHyperLink(TurnkeyConfig.getOpenSourceUrl(getActivity()));
		} else {
			mOpenSourceLicensesRow.setVisibility(View.GONE); //Hides open source licensing information if the turnkey config has no URL.
		}
		

		String privacyText = TurnkeyConfig.getPrivacyPolicyUrl(getActivity());
		// Here only null hides the row; an empty privacy URL still shows it.
		if((privacyText != null)){
			privacyPolicyRow.setVisibility(View.VISIBLE);
			HyperlinkTextView privacyPolicyText = (HyperlinkTextView) view.findViewById(R.id.settings_privacy_policy_text);
			privacyPolicyText.setHyperLink(privacyText);
		}
		else 
		{
			privacyPolicyRow.setVisibility(View.GONE);
		}
		
		// Passing false keeps the account error line hidden until a loader result says the request
		// failed.
		updateProfileInfo(false); // Display whatever is in preferences on page open.
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resync on every return, since the passcode screen and camera dialog may have changed the
		// stored flags while this was paused.
		refreshPasscodeLockSwitch();
		refreshConnectCameraSwitch();
		
		// Each resume measures the cache on a new thread. The result is shown only if the fragment
		// is still resumed when the thread finishes.
		new CalculateCacheSize().start();
		/*
		 * Try to update account information.
		 */
		getLoaderManager().restartLoader(GET_PROFILE_INFO_LOADER, null, this);
		// restartLoader drops any earlier result, so each resume issues a new profile request. The
		// receiver repaints when a refresh finishes, and it is registered only between onResume
		// and onPause.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mProfileReceiver,
				new IntentFilter("com.lorlador.android.ACTION_REFRESH_PROFILE_FINISH"));
	}
	
	/** The profile that the loader asked for has reached preferences. */
	private final BroadcastReceiver mProfileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateProfileInfo(false);
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so broadcasts are handled only while resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProfileReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void launchWebView(String link) {
		Intent webView = new Intent(getActivity(), WebViewActivity.class);
		webView.putExtra("webview_url", link);
		startActivity(webView);
		
	}

	private void refreshPasscodeLockSwitch() {
		// Detaching the listener while setChecked runs keeps a sync from preferences from
		// launching PasscodeLockActivity; it is reattached for user taps.
		mPasscodeLock.setOnCheckedChangeListener(null);
		mPasscodeLock.setChecked(mPrefs.isUsingPasscodeLock());
		mPasscodeLock.setOnCheckedChangeListener(mPasscodeCheckChangedListner);
	}
	
	private void refreshConnectCameraSwitch() {
		// On devices without a camera the row is hidden and the switch never gets a listener.
		if(LorladorUtil.hasCamera(getActivity())) {
			mConnectCamera.setOnCheckedChangeListener(null);
			mConnectCamera.setChecked(mPrefs.isCameraConnected());
			mConnectCamera.setOnCheckedChangeListener(mCameraCheckChangedListener);
		} else {
			mConnectCameraTableRow.setVisibility(View.GONE);
		}
	}
	
	private android.widget.CompoundButton.OnCheckedChangeListener mPasscodeCheckChangedListner = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			String action = null;
			// Both directions go through PasscodeLockActivity with the choice as the intent
			// action. The switch is set back to the stored flag by refreshPasscodeLockSwitch on
			// the next resume.
			if(isChecked) {
				FlurryAgent.logEvent("settings_passcodelock_on_v1");
				action = "NEW_PASSCODE";
			} else {
				action = "DISABLE_PASSCODE";
			}
			
			Intent passcode = new Intent(getActivity(), PasscodeLockActivity.class);
			passcode.setAction(action);
			getActivity().startActivity(passcode);
		}
		
	};

	private void showConnectCameraDialog() {
		// Connected or not, the switch is resynced when the dialog reports back.
		ConnectCameraDialogFragment f = ConnectCameraDialogFragment.getInstance(mHandler,
				MESSAGE_REFRESH_CAMERA_BUTTON);
		f.show(getFragmentManager(), null);
	}
	
	private android.widget.CompoundButton.OnCheckedChangeListener mCameraCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Any toggle, on or off, opens the same dialog; nothing is saved here.
			showConnectCameraDialog();			
		}
		
	};
	
	/**
	 * Tied to the looper of the thread that creates the fragment. The camera code asks for a
	 * switch resync; the cache code carries the formatted size string in obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case MESSAGE_REFRESH_CAMERA_BUTTON:
				refreshConnectCameraSwitch();
				break;
			case MESSAGE_REFRESH_CACHE_SIZE:
				String cacheSize = (String)m.obj;
				updateCacheSize(cacheSize);
				break;
			}
		}
	};
	
	/**
	 * Paints every profile field from preferences and makes no network call. showErroMessage comes
	 * from the loader's result and decides whether the account error line shows.
	 */
	private void updateProfileInfo(boolean showErroMessage) {
		mName.setText(mPrefs.getName());
		mUserId.setText(mPrefs.getEmail());
		
		PackageInfo packageInfo=null;
		
		try {
			Activity activity = getActivity();
			// getActivity() is null once the fragment is detached; the version text is then left
			// as it was.
			if (activity!=null){
				PackageManager pm = activity.getPackageManager();
				
				if (pm!=null){
					 packageInfo= pm.getPackageInfo(activity.getPackageName(),0);
					 mAppVersion.setText(packageInfo.versionName);
				}	
			}
		
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		StringBuilder accountState = new StringBuilder();
		accountState.append(mPrefs.getAccountState());
		String daysLeft = mPrefs.getDaysLeft();
		// The literal string "null" is treated the same as a missing value.
		if(daysLeft != null && !daysLeft.equalsIgnoreCase("null")) {
			accountState.append(" (").append(getString(R.string.settings_user_days_left,daysLeft)).append(")");
		}
		mAccountType.setText(mPrefs.getAccountPlanType());
		// Starts as the normal text color and turns red when preferences flag an account warning;
		// it is applied only to the standing row below.
		int textColor = getResources().getColor(R.color.tour_text_color);
		if(mPrefs.accountWarning()) {
			textColor = getResources().getColor(R.color.red);
		}
		mAccountUsage.setText(getString(R.string.settings_user_usage_percentage_over_quota, mPrefs.getAccountUsageString(), mPrefs.getAccountQuota()));
		
		// Past the usage checkpoint, the usage row background is painted red.
		if(LorladorUtil.isOverOTLCheckPoint(getActivity())) {
			mAccountUsageRow.setBackgroundColor(getResources().getColor(R.color.red));
		}
		
		
		String ctaText = mPrefs.getCTAText();
		// A CTA text that is null or the string "null" hides the button and the upgrade label;
		// INVISIBLE keeps their space in the layout.
		if(ctaText != null && !ctaText.equalsIgnoreCase("null")) {
			mManageAccount.setVisibility(View.VISIBLE);
			mManageAccount.setText(ctaText);
			
			// findViewById can return null for this id, so the label is checked before each use.
			if(upgradeButtonText != null) {
				upgradeButtonText.setText(ctaText);
				upgradeButtonText.setVisibility(View.VISIBLE);
			}
			
		} else {
			mManageAccount.setVisibility(View.INVISIBLE);
			
			if(upgradeButtonText != null) {
				upgradeButtonText.setVisibility(View.INVISIBLE);
			}
		}
		
		if(showErroMessage) {
			mRetrieveAccountError.setVisibility(View.VISIBLE);
		} else {
			mRetrieveAccountError.setVisibility(View.GONE);
		}

		// Refresh account standing warning row.
		int userStandingId = mPrefs.getAccountUserStandingId();
		// Only OVER_QUOTA and SUSPENDED standings show the warning row; any other standing hides
		// it.
		if ((LorladorConstants.UserStanding.getValue(userStandingId) == LorladorConstants.UserStanding.OVER_QUOTA) || (LorladorConstants.UserStanding.getValue(userStandingId) == LorladorConstants.UserStanding.SUSPENDED)) {
			mAccountStandingRow.setVisibility(View.VISIBLE);
			mAccountStanding.setText(mPrefs.getAccountUserStandingName());
			mAccountStanding.setTextColor(textColor);
			
		} else {
			mAccountStandingRow.setVisibility(View.GONE);
		}
		
	}
	
	private void updateCacheSize(String humanReadableSize) {
		mCacheSize.setText(humanReadableSize);
	}
	
	private void clearCache() {
		// Uses the current activity as the context for the task; it clears files off the main
		// thread.
		ClearCache clearTask = new ClearCache(getActivity());
		clearTask.execute();
	}
	
	/**
	 * A static nested class, so it holds no reference to the fragment, only the context it was
	 * given.
	 */
	private static class UpdateProfileTask extends AsyncTaskLoader<Boolean> {
		
		private Context mContext;
		
		public UpdateProfileTask(Context context, NewInfraLorladorApi lorladorApi) {
			super(context);
			mContext = context;
		}
		
		@Override
		protected void onStartLoading() {
			// No result is kept, so every start forces a fresh request.
			forceLoad();
		}
		
		@Override
		public Boolean loadInBackground() {
			// The value means "failed": it starts true and is cleared only if getProfile returns
			// without throwing. onLoadFinished passes it on as updateProfileInfo's
			// showErroMessage.
			boolean isError = true;

			try {
				VolleyRequestManager reqManager = VolleyRequestManager.getInstance(mContext);
				reqManager.getProfile();
				isError = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return isError;
		}
		
	}

	/**
	 * A plain thread that is not tied to the lifecycle, so before posting it checks getActivity()
	 * and isResumed() itself.
	 */
	private class CalculateCacheSize extends Thread {
		@Override
		public void run() {
			Activity activity = getActivity();
			if(activity != null) {
				File dir = activity.getExternalCacheDir();
				long sizeInLong = 0;
				// A missing external cache dir counts as zero bytes, which is still formatted and
				// shown.
				if(dir != null) {
					sizeInLong = StorageUtil.getFolderSize(dir);	
				}
				String size = StorageUtil.humanReadableByteCountInSI(sizeInLong);
				LogUtil.d("cache", "The size of cache in human readable is: " + size);
				
				// If the fragment paused meanwhile, the result is dropped and the next onResume
				// measures again.
				if(isResumed() && mHandler != null) {
					Message m = Message.obtain();
					m.what = MESSAGE_REFRESH_CACHE_SIZE;
					m.obj = size;
					mHandler.sendMessage(m);		
				}
			}
		}
	}
	
	private class ClearCache extends AsyncTask<Void, Void, Void> {
		private Context mContext;

		public ClearCache(Context context){
			mContext = context;
		}
		@Override
		protected Void doInBackground(Void... params) {
			if(mContext != null) {
				File cacheDir = mContext.getExternalCacheDir();
				if(cacheDir != null) {
					StorageUtil.clearFilesInCache(cacheDir);
				}				
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Measures again after clearing so the label shows what remains; this result is also
			// dropped if the fragment is not resumed.
			new CalculateCacheSize().start();
		}
	}

	@Override
	public Loader<Boolean> onCreateLoader(int loaderId, Bundle args) {
		Loader<Boolean> loader = null;
		// Only GET_PROFILE_INFO_LOADER is handled; any other id returns null.
		if(loaderId == GET_PROFILE_INFO_LOADER) {
			NewInfraLorladorApi api = NewInfraLorladorApi.getInstance(getActivity().getApplicationContext());
			loader = new UpdateProfileTask(getActivity(), api);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean showError) {
		LogUtil.d(TAG, "got the result back now refresh profile");
		// showError is true when the profile request threw.
		updateProfileInfo(showError);
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
		// A load in flight is cancelled only when the fragment is detached or being removed, not
		// on an ordinary reset.
		if(isDetached() || isRemoving()) {
			((AsyncTaskLoader<Boolean>)loader).cancelLoad();
		}
	}
}
