/*
 * Shows one photo fragment full-screen, with an action bar that hides itself after a delay. On
 * Android 4.4 and later, the decor view's system UI flags drive immersive mode. A visibility
 * listener shows the action bar when the navigation bar returns and schedules a hide, and the
 * handler then hides the bar and re-applies the immersive flags. On older versions the window is
 * made full-screen with the action bar overlaid instead. Each menu action (share, favourite,
 * export, rename, delete) acts on the fragment's current item, found by a fixed tag, and export
 * opens a folder chooser whose result starts the export service.
 */
package com.lorlador.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.ViewPhotoFragment;
import com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment;
import com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment;
import com.lorlador.android.fragments.dialogs.RenameDialogFragment;
import com.lorlador.android.services.LorladorExportService;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.lorlador.android.utils.StorageUtil;
import com.lorlador.android.utils.TurnkeyConfig;

@SuppressLint("NewApi")
public class ViewPhotoActivity extends NDSherlockFragmentActivity {

	@SuppressWarnings("unused")
	private static final String TAG = ViewPhotoActivity.class.getSimpleName();
	/**
	 * Used both to add the fragment and to look it up in each menu action, so the two uses must
	 * stay equal.
	 */
	private static final String TAG_VIEW_PHOTO_FRAGMENT = "view_photo_fragment";
	/**
	 * The value stored under this key is read as an Album parcelable.
	 */
	public static final String EXTRA_CURRENT_ALBUM = "extra_album_name";
	public static final String EXTRA_CURRENT_PHOTO_POSITION = "extra_photo_position";
	public static final String VIEW_ACTION = "view_action";
	/**
	 * Set only on KitKat and later and stays null below that, which is why the system UI methods
	 * check it before use.
	 */
	private View mDecorView;

	/**
	 * Below KitKat this always returns true; from KitKat on, visible means the HIDE_NAVIGATION bit
	 * is clear. For example, flags of 0 give true, while the immersive set applied by hideSystemUI
	 * gives false.
	 */
	@SuppressLint("NewApi")
	public boolean isVisible() {
		return LorladorUtil.getSDKVersion() < Build.VERSION_CODES.KITKAT || (mDecorView.getSystemUiVisibility()& View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
	    // Window flags and the overlay feature are requested before any content is set, as
	    // requestWindowFeature requires.
	    if (LorladorUtil.getSDKVersion() < Build.VERSION_CODES.KITKAT) {
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	    }
	    
		super.onCreate(savedInstanceState);
		
		if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.KITKAT) {
			// -- Android 4.4 Full Screen
			mDecorView = getWindow().getDecorView();
			// Fires when the system bars change visibility; the action bar follows the navigation
			// bar's state.
			mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					boolean visible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
					LogUtil.d(TAG, "----onSystemUiVisibilityChange----=");
					// Note that system bars will only be "visible" if none of
					// the
					// LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are
					// set.
					if (visible) {
						mActionBar.show();
						// The handler's hide also re-applies the immersive flags, so the action
						// bar and the system bars go away together about three seconds later.
						mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_BAR, 3000);
						LogUtil.d(TAG, "----onSystemUiVisibilityChange----=VISIBLE");
					} else {
						mActionBar.hide();
					}
				}
			});
		}
		setContentView(R.layout.activity_fragment_general_layout_with_drawer);
		createNavigationDrawer(1);
		final Intent intent = getIntent();

		final String action = intent.getAction();
		// Either an album or a single file is expected; setupCurrentItemInfo treats a null album
		// as the single-file case.
		final Album album = intent.getParcelableExtra(EXTRA_CURRENT_ALBUM);
		final NewInfraFileMetaData file = intent.getParcelableExtra("file_metadata");

		// Added only on first creation. The fragment starts at the position asked for, or 0.
		if (savedInstanceState == null) {

			final ViewPhotoFragment viewPhoto = ViewPhotoFragment.newInstance(action, album,
					intent.getIntExtra(EXTRA_CURRENT_PHOTO_POSITION, 0), file);
			final FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.add(R.id.general_fragment_container, viewPhoto, TAG_VIEW_PHOTO_FRAGMENT);
			transaction.commit();
		}

		// Called on every creation, and the branch depends on whether the bar is showing: a
		// showing bar is hidden, and a hidden one is shown with a 3000 ms hide queued.
		toggleActionBar();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.KITKAT) {
			// delayHide does nothing until mDecorView is set, which onCreate does on the same
			// versions.
			delayHide(3000);
		}
	}
	

	/**
	 * Cancels any pending hide first, so a message queued earlier cannot hide the bar just shown.
	 * Showing always queues a new 3000 ms hide, while hiding here leaves the system UI flags
	 * untouched.
	 */
	public void toggleActionBar() {
		
		mHandler.removeMessages(MESSAGE_HIDE_BAR);
		LogUtil.d(TAG, "----toggleActionBar----=");
		
		if (!mActionBar.isShowing()) {
		    mActionBar.show();
		    
		    LogUtil.d(TAG, "----toggleActionBar----=VISIBLE");
		    mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_BAR, 3000);
		} else {
		    mActionBar.hide();
		}
	}
	
	/**
	 * Only MESSAGE_HIDE_BAR is sent to it, so handleMessage does not check msg.what. It is created
	 * with the activity and therefore uses the main thread's looper.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        mActionBar.hide();
	        // hideSystemUI checks the version and the decor view again itself.
	        if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.KITKAT) {
	            hideSystemUI();
	        }
	    }
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_photo_menu, menu);
		// Returning true is what lets the inflated menu be displayed.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    
		// Runs again after each updateCurrentItemInfo invalidation, so the star icon is recomputed
		// every time the menu is prepared.
		super.onPrepareOptionsMenu(menu);
		setupCurrentItemInfo(menu);
		return true;
	}
	
	
	/**
	 * What code for the delayed hide; removeMessages uses it to cancel pending hides before a new
	 * one is scheduled.
	 */
	private static final int MESSAGE_HIDE_BAR = 1000;
	/**
	 * While an overflow menu is open, pending hides are cancelled so the bar stays up. When the
	 * menu closes, toggleActionBar runs and, with the bar still showing, hides it at once.
	 */
	private ActionBar.OnMenuVisibilityListener mMenuVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
		@SuppressLint("NewApi")
		@Override
		public void onMenuVisibilityChanged(boolean isVisible) {
			if (isVisible) {
				mHandler.removeMessages(MESSAGE_HIDE_BAR);
			} else {
				toggleActionBar();
			}
		}
	};

	/**
	 * Added in onResume and removed in onPause, so the listener is registered only while the
	 * activity is in the foreground.
	 */
	@SuppressLint("NewApi")
    private void setupMenuVisibilityListener() {

		mActionBar.addOnMenuVisibilityListener(mMenuVisibilityListener);
	}

	@SuppressLint("NewApi")
    private void removeMenuVisibilityListener() {

		mActionBar.removeOnMenuVisibilityListener(mMenuVisibilityListener);
	}
	/**
	 * With no album, the star reflects the file extra's favourite flag; with an album, it reflects
	 * the fragment's current item. For example, a null album and file.mIsFavorite true give the
	 * "on" star.
	 */
	private void setupCurrentItemInfo(final Menu menu) {

	    final MenuItem item = menu.findItem(R.id.menu_favorite);

		final ViewPhotoFragment f = (ViewPhotoFragment) mFragmentManager.findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
		
		final Intent intent = getIntent();

		final Album album = intent.getParcelableExtra(EXTRA_CURRENT_ALBUM);
		final NewInfraFileMetaData file = intent
                .getParcelableExtra("file_metadata");
		if (album == null && file.mIsFavorite) {

	        item.setIcon(R.drawable.rate_star_med_on);
	    } else if(album == null && !file.mIsFavorite){
	    	item.setIcon(R.drawable.rate_star_med_off);
	    } else if (f.isCurrentFavorite()) {
            item.setIcon(R.drawable.rate_star_med_on);
        } else {
            item.setIcon(R.drawable.rate_star_med_off);
        }
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		switch (item.getItemId()) {
		// Each case fetches the fragment's primary item when tapped, so the action applies to the
		// photo currently shown rather than the one the activity was opened with.
		case R.id.menu_share:
			final ViewPhotoFragment f = (ViewPhotoFragment) mFragmentManager.findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
            final NewInfraFileMetaData file = f.getPrimaryItem();
            final GenerateShareLinkFragment fragment = GenerateShareLinkFragment.newInstance(file);
            fragment.show(mFragmentManager, null);
            result = true;
            break;
            
	    case R.id.menu_favorite:

	        // The toggle runs only when the storage check returns true; in either case the item is
	        // consumed.
	        if (StorageUtil.checkExternalStorageWithMessage(getApplicationContext())) {
	            updateFavoriteState();
	        }
	        result = true;
            break;
            
        case R.id.menu_export:
            final ViewPhotoFragment fp = (ViewPhotoFragment) mFragmentManager.findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
            final NewInfraFileMetaData fileExport = fp.getPrimaryItem();
            Intent fileExplorer = new Intent(this, FileExplorerActivity.class);
            // Opens the chooser in folder-only mode with the item to export; its answer returns to
            // onActivityResult under request code 10000.
            fileExplorer.setAction("com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY");
            fileExplorer.putExtra("file_metadata", fileExport);

            startActivityForResult(fileExplorer, 10000);
            result = true;
            break;
            
        case R.id.menu_rename:
            final ViewPhotoFragment f1 = (ViewPhotoFragment) mFragmentManager.findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
            final NewInfraFileMetaData file1 = f1.getPrimaryItem();
            final RenameDialogFragment rename = RenameDialogFragment.newInstance(file1);
            rename.show(mFragmentManager, RenameDialogFragment.FRAGMENT_TAG);
            result = true;
            break;
            
        case R.id.menu_delete:
            final ViewPhotoFragment photofragment = (ViewPhotoFragment) mFragmentManager
                .findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
            final NewInfraFileMetaData filephoto = photofragment.getPrimaryItem();
            final DeleteConfirmationFragment confirm = DeleteConfirmationFragment.newInstance(filephoto);
            // Added through the fragment's manager with commitAllowingStateLoss, so the commit
            // does not throw if state has already been saved, though the dialog can then be lost
            // on restore.
            photofragment.getFragmentManager().beginTransaction().add(confirm, null).commitAllowingStateLoss();
            result = true;
            break;
        default:
            // Other ids go to the superclass.
            result = super.onOptionsItemSelected(item);
            break;
		}
		return result;
	}

	@Override
	public void onStart() {
	    
		super.onStart();

	}

	@Override
	public void onStop() {
	    
		super.onStop();
	}

	@Override
	public void onDestroy() {
	    
		super.onDestroy();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		setupMenuVisibilityListener();
	}

	@Override
	public void onPause() {
	    
		super.onPause();
		removeMenuVisibilityListener();
	}

	/**
	 * Update the content of action bar. Updated content could be current
	 * information or status, favorite buttons, etc.
	 */
	public void updateCurrentItemInfo() {
	    
		// Invalidating makes the framework call onPrepareOptionsMenu again, which refreshes the
		// star icon.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Delegates to the fragment; the star icon is only recomputed the next time the menu is
	 * prepared.
	 */
	public void updateFavoriteState() {
		final ViewPhotoFragment f = (ViewPhotoFragment) mFragmentManager.findFragmentByTag(TAG_VIEW_PHOTO_FRAGMENT);
		f.updateFavoriteState();
	}
	/**
	 * Only request code 10000 with result code 3006 starts an export, using the same
	 * array-or-single extras as the chooser's other callers. Results with any other request code
	 * are not forwarded anywhere.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (requestCode == 10000) {
            LogUtil.v(TAG, "activityResult--CHOOSE_DESTINATION_DOWNLOAD_TO_REQUEST-");
            if (resultCode == 3006) {
                final Parcelable[] parcelables = data.getParcelableArrayExtra("file_metadatas");
                if (parcelables == null) {
                    final NewInfraFileMetaData afiletobedownloaded = data
                            .getParcelableExtra("file_metadata");
                    LorladorExportService.exportService(this, afiletobedownloaded);
                } else {
                    final NewInfraFileMetaData[] fileTobeDownloaded = FileUtil
                            .convertParcelableArrayToFileMetaDataArray(parcelables);
                    LorladorExportService.exportService(this, fileTobeDownloaded);
                }
            }

        }
    }
    
    /**
     * Applies the same flag set as onWindowFocusChanged. Because HIDE_NAVIGATION is set, the
     * visibility listener reads the bars as hidden and hides the action bar.
     */
    @SuppressLint("NewApi")
    public void hideSystemUI() {
     // Set the sticky immersive flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
     // Hide status and navigation bars.
     if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.KITKAT && mDecorView != null) {
         mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
     }
    }

   // Shows the system bars by removing all the flags
   // except for the ones that make the content appear under the system bars.
    @SuppressLint("NewApi")
    public void showSystemUI() {
     if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.KITKAT && mDecorView != null) {
         mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
     }
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or the chooser closes, re-enters immersive
        // mode; losing focus changes nothing.
        if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.KITKAT && mDecorView != null && hasFocus ) {
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
             | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
             | View.SYSTEM_UI_FLAG_FULLSCREEN
             | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    
    /**
     * Replaces any pending hide with one at the new delay, so calls do not stack; below KitKat, or
     * before mDecorView is set, it does nothing.
     */
    private void delayHide(int delayMillis) {
        if (LorladorUtil.getSDKVersion() >= Build.VERSION_CODES.KITKAT && mDecorView != null) {
            mHandler.removeMessages(MESSAGE_HIDE_BAR);
            mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_BAR, delayMillis);
        }
    }

	@Override
	protected void setupTheme() {
		setTheme(TurnkeyConfig.getTitleTheme(this));
	}
}
