/*
 * Adds two optional banners above a fragment's list: an over-the-limit alert built in code, and a
 * camera-backup reminder inflated from a layout. onCreate prepares the preferences and an intent
 * filter for two local broadcast actions. onResume registers the receiver and sets the alert's
 * visibility from LorladorUtil.isOverOTLCheckPoint; onPause unregisters it, so the broadcasts only
 * toggle the alert while the fragment is resumed. A subclass must call addOTLAlertView or
 * addCameraBackupReminder on its layout, or the show and listener methods do nothing because they
 * skip null views. Tapping the alert opens a web view at the preferences' CTA value, and tapping
 * the reminder opens settings.
 */
package com.lorlador.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.SettingsActivity;
import com.lorlador.android.activities.WebViewActivity;
import com.lorlador.android.utils.LorladorUtil;

public class DropdownAlertBaseFragment extends BaseListFragment {

    private RelativeLayout mAlertLayout;
    /**
     * These fixed ids let the RelativeLayout rules below refer to sibling views: the icon and text
     * sit between the two borders, and the text sits to the right of the icon.
     */
    private static final int ID_ALERT_LAYOUT = 2001;
    private static final int ID_ALERT_IMAGEVIEW = 2002;
    private static final int ID_ALERT_MESSAGE = 2003;
    private static final int ID_TOP_BORDER = 2004;
    private static final int ID_BOTTOM_BORDER = 2005;

    /**
     * Filled with its two actions in onCreate, then used to register mOTLReceiver on each
     * onResume.
     */
    private IntentFilter mQuotaFilter = new IntentFilter();;
    private OverTheLimitRefreshReceiver mOTLReceiver = new OverTheLimitRefreshReceiver();;

    protected View mCameraBackupReminder;
    protected ApplicationPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new ApplicationPreferences(getActivity());
        // These action strings must match the ones compared in
        // OverTheLimitRefreshReceiver.onReceive, or a matched broadcast would change nothing.
        mQuotaFilter.addAction("com.lorlador.android.ACTION_OVER_THE_LIMIT");
        mQuotaFilter.addAction("com.lorlador.android.ACTION_WITHIN_LIMIT");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The alert state is recomputed on every resume below, because broadcasts sent while
        // paused never reach the unregistered receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOTLReceiver, mQuotaFilter);
        if(mPrefs != null){
            if(LorladorUtil.isOverOTLCheckPoint(getActivity())){
                showDropdownAlert(true);
            }else{
                showDropdownAlert(false);
            }

            mPrefs.registerOnSharedPreferenceChangeListener(mPrefs.mlistener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered at most once per
        // resume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOTLReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefs.mlistener);
    }

    /**
     * Builds the alert in code: a RelativeLayout with a thin border strip at the top and bottom,
     * an icon on the left and the message to its right, all at fixed resource sizes. mItemsView
     * must already be set, because its id is read for the layout rule.
     */
    public void addOTLAlertView( LinearLayout fragmentLayout ){
        mAlertLayout = new RelativeLayout(getActivity());
        mAlertLayout.setId(ID_ALERT_LAYOUT);

        mAlertLayout.setBackgroundColor(getResources().getColor(R.color.dropdown_alert_background_color));

        LayoutParams topBorderParams = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dropdown_alert_border_height));
        topBorderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        View topBorder = new View(getActivity());
        topBorder.setId(ID_TOP_BORDER);
        topBorder.setBackgroundColor(getResources().getColor(R.color.dropdown_alert_border_color));
        topBorder.setLayoutParams(topBorderParams);

        LayoutParams bottomBorderParams = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dropdown_alert_border_height));
        bottomBorderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        View bottomBorder = new View(getActivity());
        bottomBorder.setId(ID_BOTTOM_BORDER);
        bottomBorder.setBackgroundColor(getResources().getColor(R.color.dropdown_alert_border_color));
        bottomBorder.setLayoutParams(bottomBorderParams);

        ImageView alertIcon = new ImageView(getActivity());
        alertIcon.setImageResource(R.drawable.otl_alternate_alert);
        alertIcon.setId(ID_ALERT_IMAGEVIEW);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.BELOW, ID_TOP_BORDER);
        iconParams.addRule(RelativeLayout.ABOVE, ID_BOTTOM_BORDER);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dropdown_alert_icon_padding_left), getResources().getDimensionPixelSize(R.dimen.dropdown_alert_icon_padding_top),
                getResources().getDimensionPixelSize(R.dimen.dropdown_alert_icon_padding_right), getResources().getDimensionPixelSize(R.dimen.dropdown_alert_icon_padding_bottom));
        alertIcon.setLayoutParams(iconParams);

        TextView alertTextView = new TextView(getActivity());
        alertTextView.setText(R.string.otl_alert_message);
        // getDimensionPixelSize already returns pixels, so the size is given in PX to avoid
        // scaling it a second time by screen density.
        alertTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.dropdown_alert_text_size));
        alertTextView.setTextColor(getResources().getColor(R.color.dropdown_alart_message_color));
        alertTextView.setId(ID_ALERT_MESSAGE);
        alertTextView.setGravity(Gravity.CENTER_VERTICAL);

        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.RIGHT_OF, ID_ALERT_IMAGEVIEW);
        textParams.addRule(RelativeLayout.BELOW, ID_TOP_BORDER);
        textParams.addRule(RelativeLayout.ABOVE, ID_BOTTOM_BORDER);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        alertTextView.setLayoutParams(textParams);

        LayoutParams alertLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dropdown_alert_height));
        alertLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        alertLayoutParams.addRule(RelativeLayout.ABOVE, mItemsView.getId());

        mAlertLayout.addView(topBorder, topBorderParams);
        mAlertLayout.addView(bottomBorder, bottomBorderParams);
        mAlertLayout.addView(alertIcon, iconParams);
        mAlertLayout.addView(alertTextView, textParams);
        mAlertLayout.setLayoutParams(alertLayoutParams);
        mAlertLayout.setBackgroundColor(getResources().getColor(R.color.dropdown_alert_background_color));
        // Any tap on the banner goes to promptForUpgrade, which opens the CTA link.
        mAlertLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                promptForUpgrade();
            }
        });

        // Index 0 puts the banner before every existing child of the vertical layout, so it
        // appears above the list.
        fragmentLayout.addView(mAlertLayout, 0);
    }

    /**
     * Inflates the reminder with no parent and inserts it at index 0. If both banners are added,
     * the one added later ends up on top.
     */
    public void addCameraBackupReminder( LinearLayout fragmentLayout ){

        mCameraBackupReminder = getActivity().getLayoutInflater().inflate(R.layout.auto_camera_backup_reminder, null);
        LayoutParams cameraBackupParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cameraBackupParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cameraBackupParams.addRule(RelativeLayout.ABOVE, mItemsView.getId());
        fragmentLayout.addView(mCameraBackupReminder, 0);

    }

    /**
     * The null check makes this a no-op until addCameraBackupReminder has run.
     */
    public void showCameraBackupReminder( boolean bShown ){
        if(mCameraBackupReminder != null){
            mCameraBackupReminder.setVisibility(bShown?View.VISIBLE:View.GONE);
        }

    }

    /**
     * Safe to call before addOTLAlertView; without an alert layout nothing changes.
     */
    public void showDropdownAlert( boolean bEnable ){
        if(mAlertLayout != null){
            mAlertLayout.setVisibility(bEnable?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Call this after addCameraBackupReminder, since it finds the close button, title and message
     * inside the inflated reminder. With no reminder it attaches nothing.
     */
    protected void addAutoBackupReminderListeners(){
    	if(mCameraBackupReminder != null){
    		mCameraBackupReminder.findViewById(R.id.auto_camera_backup_reminder_close).setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				// Closing animates the reminder away, then passes true to
    				// mDb.cameraBackupReminderShownFor.
    				hideAutoBackupReminder();
    				mDb.cameraBackupReminderShownFor(true);
    			}
    		});

    		// The whole reminder, its title and its message each get a listener that opens
    		// settings.
    		mCameraBackupReminder.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				bringUpSettingPage();
    			}
    		});
    		mCameraBackupReminder.findViewById(R.id.auto_camera_backup_reminder_title).setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				bringUpSettingPage();
    			}
    		});

    		mCameraBackupReminder.findViewById(R.id.auto_camera_backup_message).setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				bringUpSettingPage();
    			}
    		});
    	}

    }

    protected void bringUpSettingPage() {
        Intent action = new Intent(getActivity(), SettingsActivity.class);
        startActivity(action);

    }

    /**
     * The reminder is made INVISIBLE first, so it keeps its space and its height. The list is then
     * grown by that height and slid up over it. Only when the animation ends is the reminder set
     * to GONE, which collapses the space. Example: with a 120 px reminder and an 800 px list, the
     * list becomes 920 px and moves from 0 to -120 px over 1000 ms.
     */
    protected void hideAutoBackupReminder() {

    	if(mCameraBackupReminder != null){
            mCameraBackupReminder.setVisibility(View.INVISIBLE);
            // Read after INVISIBLE, this is still the laid-out height, because INVISIBLE does not
            // change the layout.
            int reminderHeight = mCameraBackupReminder.getHeight();
            int[] listPosition = new int[2];
            mItemsView.getLocationOnScreen(listPosition);
            mItemsView.getLayoutParams().height = mItemsView.getHeight() + reminderHeight;
            mItemsView.requestLayout();
            TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -reminderHeight);
            translate.setDuration(1000);
            translate.setFillEnabled(true);
            translate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE removes the reminder's space once the list has finished sliding, ending
                    // the hide.
                    mCameraBackupReminder.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mItemsView.startAnimation(translate);

        }
    }

    protected void promptForUpgrade() {
        // The link comes from the preferences on every tap, so the latest CTA value is used.
        String link = mPrefs.getCTAValue();
        launchWebView(link);
    }

    protected void launchWebView(String url) {
        Intent webView = new Intent(getActivity(), WebViewActivity.class);
        // The URL travels to WebViewActivity as a string extra under the key webview_url.
        webView.putExtra("webview_url", url);
        startActivity(webView);
    }

    /**
    *
    * Shows or hides the dropdown alert when the over-the-limit state changes
    *
    */
    private class OverTheLimitRefreshReceiver extends BroadcastReceiver {

        /**
         * The two actions show or hide the alert; any other action leaves it as it is.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.lorlador.android.ACTION_OVER_THE_LIMIT")){
                showDropdownAlert(true);
            }else if(intent.getAction().equals("com.lorlador.android.ACTION_WITHIN_LIMIT")){
                showDropdownAlert(false);
            }
    }
    }
}
