/*
 * Hosts the documents list in the drawer layout and handles the result of choosing an export
 * destination. A DocumentsFragment is added only on first creation. A result for request 10000
 * with result code 3006 starts LorladorExportService for either several files or one. Every other
 * activity result is forwarded to the documents fragment, found by its tag.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.DocumentsFragment;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.TurnkeyConfig;

public class DocumentBrowserActivity extends BaseLorladorSearchActivity {

	private static final String TAG = DocumentBrowserActivity.class.getSimpleName();

	@Override
	protected void setupTheme() {
		setTheme(TurnkeyConfig.getTitleTheme(this));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment_general_layout_with_drawer);
		createNavigationDrawer(4);

		// On recreation the fragment manager restores the fragment itself; adding it again would
		// stack a duplicate.
		if (savedInstanceState == null) {
			// This must be running at the first time.
			DocumentsFragment documents = new DocumentsFragment();
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.general_fragment_container, documents, DocumentsFragment.FRAGMENT_TAG);
			fragmentTransaction.commit();
		}
		mActionBar.setTitle(R.string.action_bar_title_documents);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10000) {
			LogUtil.v(TAG, "activityResult--CHOOSE_DESTINATION_DOWNLOAD_TO_REQUEST-");
			if (resultCode == 3006) {
				// An array extra means several files were chosen; when it is absent, one file
				// arrives under "file_metadata" instead.
				Parcelable p[] = data.getParcelableArrayExtra("file_metadatas");
				if (p == null) {
					NewInfraFileMetaData afiletobedownloaded = data
							.getParcelableExtra("file_metadata");
					LorladorExportService.exportService(this, afiletobedownloaded);
				} else {
					NewInfraFileMetaData fileTobeDownloaded[] = FileUtil.convertParcelableArrayToFileMetaDataArray(p);
					// Only the first file's local path is logged, as a sample of the chosen
					// destination.
					LogUtil.v(TAG, "activityResult--downloaddestination-: " + fileTobeDownloaded[0].mLocalPath);
					LorladorExportService.exportService(this, fileTobeDownloaded);
				}
			}
		} else {
			// Looked up by the same tag used when the fragment was added in onCreate.
			DocumentsFragment documentsFragment = ((DocumentsFragment) mFragmentManager
					.findFragmentByTag(DocumentsFragment.FRAGMENT_TAG));
			documentsFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

}
