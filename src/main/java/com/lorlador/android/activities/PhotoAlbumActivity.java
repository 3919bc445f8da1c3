/*
 * Hosts the photo album fragment in the drawer layout and routes activity results. Request code
 * 10000 with result code 3006 starts an export. It passes the array from "file_metadatas"
 * converted to file metadata, or, when that extra is absent, the single file in "file_metadata".
 * Other result codes for that request are ignored, and every other request code goes to the album
 * fragment found by its tag.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.PhotoAlbumFragment;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;

public class PhotoAlbumActivity extends BaseLorladorSearchActivity {

   private static final String TAG = PhotoAlbumActivity.class.getSimpleName();

   /**
    * Sets no theme, so the activity keeps whatever theme it already has.
    */
   @Override
   protected void setupTheme() {

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_fragment_general_layout_with_drawer);
      createNavigationDrawer(1);

      // The fragment is added only on first creation; after recreation it is restored under
      // FRAGMENT_TAG, which onActivityResult relies on.
      if (savedInstanceState == null) {
         PhotoAlbumFragment albumFragment = new PhotoAlbumFragment();
         FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
         fragmentTransaction.add(R.id.general_fragment_container, albumFragment, PhotoAlbumFragment.FRAGMENT_TAG);
         fragmentTransaction.commit();
      }
      mActionBar.setTitle(getString(R.string.action_bar_title_photos));

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 10000) {
         LogUtil.v(TAG, "activityResult--CHOOSE_DESTINATION_DOWNLOAD_TO_REQUEST-");
         if (resultCode == 3006) {
            Parcelable[] parcelables = data.getParcelableArrayExtra("file_metadatas");
            // A null array means the caller sent a single file, not a multi-selection.
            if (parcelables == null) {
               NewInfraFileMetaData afiletobedownloaded =
                     data.getParcelableExtra("file_metadata");
               LorladorExportService.exportService(this, afiletobedownloaded);
            } else {
               NewInfraFileMetaData[] fileTobeDownloaded = FileUtil.convertParcelableArrayToFileMetaDataArray(parcelables);
               LorladorExportService.exportService(this, fileTobeDownloaded);
            }
         }
      } else {
         // Relies on the fragment added in onCreate, or restored, being present under this tag.
         mFragmentManager.findFragmentByTag(PhotoAlbumFragment.FRAGMENT_TAG).onActivityResult(requestCode,
               resultCode,
               data);
      }
   }
}
