/*
 * Hosts a videos fragment inside the drawer layout and handles the result of the
 * export-destination chooser. A result with request code 10000 and result code 3006 starts the
 * export service with either a single file or an array of files taken from the returned intent. A
 * result with any other request code is forwarded to the fragment, found by its tag.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.VideosFragment;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;

public class VideosBrowserActivity extends BaseLorladorSearchActivity {

    private static final String TAG = VideosBrowserActivity.class.getSimpleName();

    @Override
    protected void setupTheme() {
        setTheme(TurnkeyConfig.getTitleTheme(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        createNavigationDrawer(3);

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            // Fragment Init
            final VideosFragment videoBrowser = new VideosFragment();

            final FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.general_fragment_container, videoBrowser, VideosFragment.FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
        mActionBar.setTitle(R.string.action_bar_title_videos);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000) {
            LogUtil.v(TAG, "activityResult--CHOOSE_DESTINATION_DOWNLOAD_TO_REQUEST-");
            // For this request, any result code other than 3006 is ignored and nothing is
            // exported.
            if (resultCode == 3006) {
                // The returned intent carries either an array under "file_metadatas" or a single
                // item under "file_metadata"; a null array selects the single-file path.
                final Parcelable[] parcelables = data.getParcelableArrayExtra("file_metadatas");
                if (parcelables == null) {
                    final NewInfraFileMetaData afiletobedownloaded = data
                            .getParcelableExtra("file_metadata");
                    LorladorExportService.exportService(this, afiletobedownloaded);
                } else {
                    // A Parcelable[] cannot be cast to an array of a subtype, so the helper
                    // converts it before it is passed to the export service.
                    NewInfraFileMetaData[] fileTobeDownloaded = FileUtil
                            .convertParcelableArrayToFileMetaDataArray(parcelables);
                    LogUtil.v(TAG, "activityResult--downloaddestination-: " + fileTobeDownloaded[0].mLocalPath);
                    LorladorExportService.exportService(this, fileTobeDownloaded);
                }
            }
        } else {
            // Found by the same tag it was added with in onCreate.
            final VideosFragment videosFragment = (VideosFragment) mFragmentManager.findFragmentByTag(VideosFragment.FRAGMENT_TAG);
            videosFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
