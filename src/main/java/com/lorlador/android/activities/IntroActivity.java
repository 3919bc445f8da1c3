/*
 * Runs the intro screen: a three-page swipeable pager whose title and description, kept outside
 * the pager, change with the selected page, plus sign-up and login buttons. onCreate first checks
 * for a share intent, then for a logout message in the extras, then builds the buttons, the pager
 * and the page indicator. Sign-up and sign-in are started for a result, and onActivityResult sends
 * the accepted result codes to loginSuccess. loginSuccess starts the observers, opens either the
 * home screen or the share destination, and finishes. A pending share is remembered in
 * isShareAction, so it can be completed after a login.
 */
package com.lorlador.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.analytics.AnalyticsManager;
import com.lorlador.android.fragments.BaseIntroFragment;
import com.lorlador.android.fragments.IntroAccessFragment;
import com.lorlador.android.fragments.IntroSecureFragment;
import com.lorlador.android.fragments.IntroShareFragment;
import com.lorlador.android.fragments.dialogs.ErrorAlertDialogFragment;
import com.lorlador.android.services.LorladorAutoUploadObserverService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.TurnkeyConfig;
import com.lorlador.android.views.AutoResizeTextView;
import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.CirclePageIndicator;

public class IntroActivity extends FragmentActivity {

    private static final String TAG = IntroActivity.class
            .getSimpleName();

    private ViewPager mViewPager;
    private IntroPagerAdapter mPagerAdapter;
    private CirclePageIndicator mPageIndicator;
    private CrossFadePageTransformer mPageTransformer;
    private String[] mIntroTitles;

    private TextView mTitle;
    private AutoResizeTextView mDescription;
    private View mLogin;
    private Button mSignUpButton;
    private Button mLoginButton;

    /**
     * Set only when the launch extras contain the "logout_with_message" key; having the key is
     * enough, whatever its value.
     */
    private boolean mShowMessage = false;

    private String mLoginMessage;

    /**
     * True for ACTION_SEND and ACTION_SEND_MULTIPLE launches; it makes loginSuccess forward the
     * shared content instead of opening the home screen.
     */
    private boolean isShareAction = false;

    // Counts the number of times the session expired dialog is shown during the
    // app run time. This is needed so that the dialog wont show up again when
    // the app goes to background and foreground again.
    private static int sSessionExpiredDialogCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        ApplicationPreferences prefs = new ApplicationPreferences(this);

        Bundle extras = getIntent().getExtras();

        // intent from the share function
        String action = getIntent().getAction();
        if (action != null
                && (action.equals(Intent.ACTION_SEND) || action
                        .equals(Intent.ACTION_SEND_MULTIPLE))) {
            isShareAction = true;
            // Only a stored access token counts as signed in here; without one the intro is shown,
            // and the share waits in isShareAction until login succeeds.
            if (prefs.getAccessToken() != null) {
                // token exist, skip intro page & start share action
                handleShareActionIntent();
                finish();
            }
        }

        if (extras != null) {
            mShowMessage = extras.containsKey("logout_with_message");
            if (mShowMessage) {
                mLoginMessage = extras.getString("logout_with_message");
            }
        }

        mIntroTitles = getResources().getStringArray(R.array.intro_titles);

        // The counter is static, so it lives as long as the process and not the activity; a
        // recreated intro with the same extras does not show the dialog again.
        // commitAllowingStateLoss lets the add go ahead even if the state has already been saved.
        if (mShowMessage && sSessionExpiredDialogCount == 0) {
            ErrorAlertDialogFragment dialog = ErrorAlertDialogFragment.newInstance(null,
                    mLoginMessage, false);
            getSupportFragmentManager().beginTransaction()
                    .add(dialog, null).commitAllowingStateLoss();
            sSessionExpiredDialogCount++;
        }

        mViewPager = (ViewPager) findViewById(R.id.intro_viewpager);
        mPageIndicator = (CirclePageIndicator) findViewById(R.id.intro_page_indicator);
        mLogin = findViewById(R.id.intro_login_without_promo);
        mLogin.setVisibility(View.VISIBLE);
        mSignUpButton = (Button) findViewById(R.id.intro_without_promo_signup_button);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        // Only sign-up can be hidden; the login button always stays visible.
        if (!TurnkeyConfig.allowAccountCreation(this)) {
            mSignUpButton.setVisibility(View.GONE);
        }

        mLoginButton = (Button) findViewById(R.id.intro_without_promo_login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signIn();
            }

        });

        mPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // Called after setAdapter, because the indicator binds to the pager and its pages.
        setupPagerIndicator();

        // Page transformers need API level 11 or higher
        if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            mPageTransformer = new CrossFadePageTransformer();
            // On older versions no transformer is set, and pages slide without fading.
            mViewPager.setPageTransformer(true, mPageTransformer);
        }

        mTitle = (TextView) findViewById(R.id.intro_title);
        mDescription = (AutoResizeTextView) findViewById(R.id.intro_description);
        // The min and max bounds set how far the description text may shrink or grow to fit.
        mDescription.setMinTextSize(getResources().getDimension(
                R.dimen.intro_description_min_text_size));
        mDescription.setMaxTextSize(getResources().getDimension(
                R.dimen.intro_description_max_text_size));

        // Page 0 is filled in directly, because onPageSelected only fires when the page changes.
        mTitle.setText(mIntroTitles[0]);
        mDescription.setText(getDescription(0));
    }

    private void setupPagerIndicator() {
        final Resources res = getResources();
        mPageIndicator.setViewPager(mViewPager);
        mPageIndicator.setStrokeWidth(3);
        mPageIndicator.setStrokeColor(res.getColor(R.color.primary));
        mPageIndicator.setFillColor(res.getColor(R.color.primary));
        mPageIndicator.setRadius(10f);
        mPageIndicator.setCentered(true);
        int padding = res
                .getDimensionPixelSize(R.dimen.intro_page_indicator_padding);
        mPageIndicator.setPadding(padding, padding, padding, padding);
        // The listener is registered on the indicator, which is bound to the pager by setViewPager
        // above and reports its page selections.
        mPageIndicator
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position,
                            float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // position indexes intro_titles directly, so that array needs at least
                        // three entries for the three pages.
                        mTitle.setText(mIntroTitles[position]);
                        mDescription.setText(getDescription(position));
                        // Together with getItemPosition returning POSITION_NONE, this makes the
                        // pager rebuild its page fragments on each selection.
                        mPagerAdapter.notifyDataSetChanged();
                    }
                });
        updatePageIndicatorColor();
    }

    /**
     * Reuses the launching intent, so its action and extras, including the shared items, reach
     * FileChooseDestinationActivity unchanged; only the target class is switched.
     */
    private void handleShareActionIntent() {
        Intent intent = getIntent();
        intent.setClass(this, FileChooseDestinationActivity.class);
        startActivity(intent);
    }

    private void updatePageIndicatorColor() {
        final Resources res = getResources();
        mPageIndicator.setPageColor(res.getColor(R.color.intro_page_indicator));
    }

    private void signIn() {
        Intent signIn = new Intent(this, SignInActivity.class);
        // Request code 2001 is matched in onActivityResult; a result of 2001 or 2003 completes the
        // login.
        startActivityForResult(signIn, 2001);
    }

    private void signUp() {
        Intent signUp = new Intent(this, SignUpActivity.class);
        // Request code 2000 is matched in onActivityResult; only result 2001 from sign-up
        // completes the login.
        startActivityForResult(signUp, 2000);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request or result code does nothing, and the intro stays open. setResult
        // passes the accepted code on to whoever started this activity before loginSuccess
        // finishes it.
        switch (requestCode) {
        case 2000:
            switch (resultCode) {
            // login done, receive by SignUpActivity
            case 2001:
                setResult(resultCode);
                loginSuccess();
                break;
            default:
            }
            break;
        case 2001:
            switch (resultCode) {
            case 2001:
                setResult(resultCode);
                loginSuccess();
                break;
            case 2003:
                setResult(resultCode);
                loginSuccess();
                break;
            default:
            }
            break;

        default:
        }

    }

    /**
     * Uses the email stored in preferences as the Flurry user id. It then enables the Wi-Fi
     * listener and starts the camera-roll observer with the application context, not with this
     * activity, which is about to finish. Finishing removes the intro from the back stack, so Back
     * from home or the share screen does not return here.
     */
    public void loginSuccess() {
        ApplicationPreferences prefs = new ApplicationPreferences(this);
        String email = prefs.getEmail();
        // Flurry set user Id
        FlurryAgent.setUserId(email);
        // Start to observe camera roll after login
        LorladorUtil.enableWifiListener(getApplicationContext());
        LorladorAutoUploadObserverService
                .startObserving(getApplicationContext());

        if (isShareAction) {
            handleShareActionIntent();
        } else {
            Intent home = new Intent(this, FileStructureActivity.class);
            startActivity(home);
        }
        
        AnalyticsManager.getInstance(getApplicationContext()).logEvent("login", null);
        finish();
    }

    /**
     * Pages 0 and 2 insert the configured app name into their strings. Any position outside 0 to 2
     * returns an empty string.
     */
    private String getDescription(int page) {
        String description = "";

        switch (page) {
        case 0:
            description = getString(R.string.intro_accesspage_description,
                    TurnkeyConfig.getAppName(this));
            break;
        case 1:
            description = getString(R.string.intro_sharepage_description);
            break;
        case 2:
            description = getString(R.string.intro_securepage_description,
                    TurnkeyConfig.getAppName(this));
            break;
        default:
            break;
        }

        return description;
    }

    /**
     * Supplies exactly three fixed pages. getItem returns null for other positions, but getCount
     * keeps the pager from asking for them.
     */
    private class IntroPagerAdapter extends FragmentPagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            BaseIntroFragment fragment = null;
            switch (pos) {
            case 0:
                fragment = IntroAccessFragment.newInstance();
                break;
            case 1:
                fragment = IntroShareFragment.newInstance();
                break;
            case 2:
                fragment = IntroSecureFragment.newInstance();
                break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so each notifyDataSetChanged call
            // recreates the page views.
            return POSITION_NONE;
        }
    }

    /**
     * Fades pages in place instead of sliding them. For a page 800 px wide at position 0.5, alpha
     * is 1 - 0.5 = 0.5 and translationX is 800 * -1 * 0.5 = -400, which cancels the 400 px the
     * page would have slid right. At -0.25, alpha is 0.75 and the shift is +200 px. NewApi is
     * suppressed because this class is only installed on Honeycomb and later.
     */
    @SuppressLint("NewApi")
    private class CrossFadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left
                view.setAlpha(0);
            } else if (position <= 0) { // [-1, 0]
                view.setAlpha(1 + position);
            } else if (position <= 1) { // (0,1]
                view.setAlpha(1 - position);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right
                view.setAlpha(0);
            }
            // Counteract the default sliding
            view.setTranslationX(view.getWidth() * -1 * position);
        }
    }
}
