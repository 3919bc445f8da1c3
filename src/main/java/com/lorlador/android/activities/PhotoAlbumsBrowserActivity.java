/*
 * Hosts the photo albums fragment in the drawer layout with the title theme, and routes activity
 * results. Request code 10000 with result code 3006 converts the "file_metadatas" array into file
 * metadata and starts an export with it. Other result codes for that request are ignored, and
 * every other request code goes to the albums fragment found by its tag.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.PhotoAlbumsFragment;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.TurnkeyConfig;

public class PhotoAlbumsBrowserActivity extends BaseLorladorSearchActivity {
   @SuppressWarnings("unused")
   private static final String TAG = PhotoAlbumsBrowserActivity.class.getSimpleName();

   @Override
   protected void setupTheme() {
      setTheme(TurnkeyConfig.getTitleTheme(this));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_fragment_general_layout_with_drawer);
      createNavigationDrawer(1);

      // Added only on first creation; after recreation the restored fragment keeps its tag for the
      // lookup below.
      if (savedInstanceState == null) {
         PhotoAlbumsFragment photoAlbums = new PhotoAlbumsFragment();

         FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
         fragmentTransaction.add(R.id.general_fragment_container, photoAlbums, PhotoAlbumsFragment.FRAGMENT_TAG);
         fragmentTransaction.commit();
      }

      mActionBar.setTitle(R.string.action_bar_title_photo_albums);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 10000) {
         if (resultCode == 3006) {
            // Only the array extra is read; there is no single-file fallback here, unlike the
            // photo album screen.
            Parcelable[] parcelablearray = data.getParcelableArrayExtra("file_metadatas");
            NewInfraFileMetaData[] fileTobeDownloaded =
                  FileUtil.convertParcelableArrayToFileMetaDataArray(parcelablearray);
            LorladorExportService.exportService(this, fileTobeDownloaded);

         }
      } else {
         // The cast and the lookup depend on the fragment added in onCreate under this tag.
         PhotoAlbumsFragment photoAlbumsFragment = (PhotoAlbumsFragment) mFragmentManager.findFragmentByTag(PhotoAlbumsFragment.FRAGMENT_TAG);
         photoAlbumsFragment.onActivityResult(requestCode, resultCode, data);
      }
   }
}
