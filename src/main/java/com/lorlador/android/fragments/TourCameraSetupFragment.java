/*
 * Tour page with switches for camera auto-backup and cellular data and an upload-existing
 * checkbox, all prefilled from ApplicationPreferences. The choices are written back only when the
 * go-home button is tapped, and then control passes to the host activity's goHome.
 */
package com.lorlador.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.NewVersionTourActivity;
import com.flurry.android.FlurryAgent;

public class TourCameraSetupFragment extends Fragment implements View.OnClickListener{
	
	public static final String FRAGMENT_TAG = TourCameraSetupFragment.class.getSimpleName();
	private Button mGoHome;
	private SwitchCompat mAutoBackup;
	private SwitchCompat mUseData;
	private CheckBox mUploadExisting;
	
	public static TourCameraSetupFragment newInstance() {
		TourCameraSetupFragment f = new TourCameraSetupFragment();
		
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_tour_camera_setup, container, false);
	    
	    return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ApplicationPreferences prefs = new ApplicationPreferences(getActivity());

		mGoHome = (Button) view.findViewById(R.id.tour_left_button);
		mGoHome.setOnClickListener(this);
		
		mAutoBackup = (SwitchCompat) view.findViewById(R.id.tour_auto_camera_backup_switch);
		mUseData = (SwitchCompat) view.findViewById(R.id.tour_use_data_switch);
		mUploadExisting = (CheckBox) view.findViewById(R.id.tour_existing_checkbox);
		
		// Each control is null-checked because findViewById may not find it.
		if(mAutoBackup != null) {
			mAutoBackup.setChecked(prefs.isCameraConnected());
			
		}
		
		if(mUseData != null) {
			// The use-data switch shows the inverse of the stored wifi-only flag.
			mUseData.setChecked(! prefs.onlyUploadOnWifi());
			
		}
		
		if(mUploadExisting != null) {
			mUploadExisting.setChecked(prefs.shouldUploadExisting());
			
		}
		
	}

	@Override
	public void onClick(View v) {
		// The choices are saved before goHome, and the cast requires NewVersionTourActivity to be
		// the host.
		if(v.getId() == R.id.tour_left_button) {
			FlurryAgent.logEvent("GoHome_v1");
			saveSettings();
			
			((NewVersionTourActivity)getActivity()).goHome();
		}
		
	}
	
	private void saveSettings() {
		ApplicationPreferences prefs = new ApplicationPreferences(getActivity());
		if(mAutoBackup.isChecked()){
			FlurryAgent.logEvent("Automaticcamerabackupon_on_v1");
			// Stores the current time in seconds as the upload-since point, e.g. 12345678 ms
			// becomes 12345.
			prefs.setUploadSinceTime(System.currentTimeMillis()/1000);
		}
		
		prefs.connectCamera(mAutoBackup.isChecked());
		
		prefs.setOnlyUploadOnWifi(!mUseData.isChecked());
		if(mUseData.isChecked()){
			FlurryAgent.logEvent("Usecellulardata_on_v1");
		}
		boolean uploadExisting = mUploadExisting.isChecked();
		// When upload-existing is checked, the since-time is reset to -1, overriding any timestamp
		// set above. The order of these two steps decides which value is kept.
		if(mUploadExisting != null && uploadExisting) {
			prefs.setUploadExisting(uploadExisting);
			prefs.setUploadSinceTime(-1);
		}
		prefs.setUploadExisting(uploadExisting);
	}

}
