/*
 * Shows the music section as a ViewPager with a tab strip. The adapter currently reports one page,
 * built by BaseMusicFragment.newInstance(position). When a page is selected, its fragment is found
 * again through the tag FragmentPagerAdapter gives it, and is reloaded. onActivityResult starts an
 * export when an export destination comes back. Every other result goes to the fragment on page 0,
 * and only while that page is showing.
 */
package com.lorlador.android.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.BaseMusicFragment;
import com.lorlador.android.fragments.MusicTracksFragment;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.TurnkeyConfig;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MusicBrowserActivity extends BaseLorladorSearchActivity {

    private static final String TAG = MusicBrowserActivity.class
            .getSimpleName();

    /**
     * Index of the selected pager page. It starts at 0, is updated by mPageChangeListener, and
     * onCreate selects it when the pager is set up.
     */
    private int mCurrentFocusedFragment = 0;
    private ViewPager mViewPager;
    private MusicBrowserPagerAdapter mPagerAdapter;
    private PagerTabStrip mTabStrip;

    @Override
    protected void setupTheme() {
        setTheme(TurnkeyConfig.getTitleTheme(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_browser_screen);
        createNavigationDrawer(2);
        
        mViewPager = (ViewPager) findViewById(R.id.music_browser_viewpager);
        mTabStrip = (PagerTabStrip) findViewById(R.id.music_browser_pager_tab_strip);
        mTabStrip.setTabIndicatorColor(getResources().getColor(R.color.primary));
        mTabStrip.setTextColor(getResources().getColor(R.color.primary));
        mPagerAdapter = new MusicBrowserPagerAdapter(mFragmentManager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);

        mActionBar.setTitle(R.string.action_bar_title_music);
        mViewPager.setCurrentItem(mCurrentFocusedFragment);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private class MusicBrowserPagerAdapter extends FragmentPagerAdapter {

        /**
         * Uses the activity's resources; getPageTitle indexes this array by position, so it needs
         * an entry for each page that getCount reports.
         */
        private String[] mTitles = getResources().getStringArray(
                R.array.music_browser_titles);

        public MusicBrowserPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public BaseMusicFragment getItem(int position) {
            return BaseMusicFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // With one page only position 0 exists, so page-change callbacks and the switch in
            // onActivityResult only ever see 0.
            return 1;
        }
    }

    /**
     * An instance field initializer, so it is set while the activity object is built, before
     * onCreate registers it, even though it is declared below onCreate.
     */
    private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            mCurrentFocusedFragment = position;
            // Null when the fragment for that position has not been added yet; reload is then
            // skipped.
            BaseMusicFragment currentFragment = getFragmentByPosition(mCurrentFocusedFragment);
            if (currentFragment != null) {
                currentFragment.reload();
            }
        }
    };

    /**
     * Rebuilds the tag FragmentPagerAdapter gives its fragments, using the item id, which by
     * default is the position. For example, index 0 gives "android:switcher:" + the pager id +
     * ":0". Lookups only work while the adapter keeps this format and its default item ids.
     */
    public static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Dynamically attach to the fragment with the given index in the view pager
     * 
     * @param position
     *            The position of the fragment
     * @return The Fragment or null if not found
     */

    public BaseMusicFragment getFragmentByPosition(int position) {
        return ((BaseMusicFragment) mFragmentManager
                .findFragmentByTag(makeFragmentName(
                        R.id.music_browser_viewpager,
                        position)));
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 10000 with any result other than 3006 is ignored here and not forwarded.
        if (requestCode == 10000) {
            // Export destination chosen
            if (resultCode == 3006) {
                Parcelable parcelables[] = data
                        .getParcelableArrayExtra("file_metadatas");

                // Single file selected for download (parcelables
                // will be null
                // since
                // we are passing a single file instead of an array of files)
                if (parcelables == null) {
                    NewInfraFileMetaData fileToBeDownloaded = data
                            .getParcelableExtra("file_metadata");
                    LorladorExportService.exportService(this,
                            fileToBeDownloaded);
                } else {
                    // Should work for both multi file and just single file
                    // selection
                    NewInfraFileMetaData fileTobeDownloaded[] = FileUtil
                            .convertParcelableArrayToFileMetaDataArray(parcelables);
                    LorladorExportService.exportService(this,
                            fileTobeDownloaded);
                }
            }
        } else {
            // Other results are passed to the tracks fragment
            int currentPosition = mViewPager.getCurrentItem();
            switch (currentPosition) {
            case 0: {
                MusicTracksFragment tracksfragment = (MusicTracksFragment) mFragmentManager
                        .findFragmentByTag(makeFragmentName(
                                R.id.music_browser_viewpager,
                                currentPosition));
                tracksfragment.onActivityResult(requestCode, resultCode, data);
            }
                break;
            default:
                break;

            }
        }
    }
}
