package com.lorlador.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.exceptions.NetworkUnavailableExeption;
import com.lorlador.android.exceptions.OTLException;
import com.lorlador.android.exceptions.RequestErrorException;
import com.lorlador.android.exceptions.SessionExpiredException;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.FileUtil;
import com.lorlador.android.utils.LogUtil;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

/**
 * 
 *Background IntentService for Favoriting items in a background thread. 
 */
public class LorladorFavoriteService extends IntentService {
	/**
	 * Also used as the worker thread name passed to IntentService.
	 */
	private static final String TAG = LorladorFavoriteService.class.getSimpleName();
	private NewInfraLorladorDatabase mDb;
	
	public LorladorFavoriteService() {
		super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched in onCreate because the application context is not available in the constructor.
		mDb = NewInfraLorladorDatabase.getInstance(this.getApplicationContext());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Each intent is handled in turn on the IntentService worker thread. Intents with an
		// unknown action are ignored.
		String action = intent.getAction();
		 //handle the intent based on the action 
    	if (action.equals("com.lorlador.android.ACTION_STARRED_FILE")){
    		//starred files and download
    		NewInfraFileMetaData metadata = intent.getParcelableExtra("file_metadata");
    		starredFiles(metadata);
    	}else if (action.equals("com.lorlador.android.ACTION_UNSTARRED_FILE")){
    		//unstarred files
    		NewInfraFileMetaData metadata = intent.getParcelableExtra("file_metadata");
    		unStarredFiles(metadata);	
    	}else if (action.equals("com.lorlador.android.ACTION_STARRED_FILES")){  // Batch versions of starredService and unstarredService
    		// Batch actions carry a Parcelable[] extra, which must be converted before it can be
    		// used as metadata.
    		Parcelable[] parcels=  intent.getParcelableArrayExtra("file_metadatas");
    		NewInfraFileMetaData[] fileMetas = FileUtil.convertParcelableArrayToFileMetaDataArray(parcels);
    		starredFiles(fileMetas);
    		
    	}else if (action.equals("com.lorlador.android.ACTION_UNSTARRED_FILES")){
    		Parcelable[] parcels =  intent.getParcelableArrayExtra("file_metadatas");
    		NewInfraFileMetaData[] fileMetas = FileUtil.convertParcelableArrayToFileMetaDataArray(parcels);
    		unStarredFiles(fileMetas);
    	}
	}
	
	/**
	 * Add metadatas to our Favorites database table and download them. Photo albums
	 * have their photos downloaded as well.
	 * @param metadatas - file metadata to be favorited
	 */
	private void starredFiles(NewInfraFileMetaData... metadatas){
		LogUtil.d("MultiSelect", "Selected files to favorite: " + metadatas);
		for (NewInfraFileMetaData metadata : metadatas){
			if (metadata instanceof Album){
    			// Unlike the export service, the photos list is fetched here with a null path.
    			if (((Album)metadata).mMetaTag.startsWith("photo")){
    				ContentRequestUtil.getInstance(getApplicationContext()).getListSynchronously(false, "photos",
							null, metadata.mName);
    				downloadPhotoAlbum(((Album)metadata));
    			}else if (((Album)metadata).mAlbumType == 2001){
    				
    			}

    		}else{
				// Queued with a null local path, where exports pass the item's mLocalPath. The type
				// here matches the one passed to getPhotoAlbum.
				mDb.downloadFile(NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE, metadata.mId, metadata.mName, metadata.mMime, null);
    		}
		}
		
		// The refresh broadcast is sent before the downloads are started, so listeners see the new
		// favorites while those downloads are still queued.
		Intent broadcastIntent = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
		LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(broadcastIntent);
		DownloadUtil.startDownload(getApplicationContext());
	}

	/**
	 * Download all of the photos in the specified photo album.
	 *  <br>
	 * @param album - the album to download photos from
	 */ 
	private void downloadPhotoAlbum(Album album){
		try {
			// One timestamp is shared by the album request and the cleanup in parsingComplete.
			final long currentTime = System.currentTimeMillis();;
			NewInfraLorladorApi.ParsingResponseStatus parsingStatus = new NewInfraLorladorApi.ParsingResponseStatus() {
				@Override
				public void shouldUpdate() {
				}
				
				@Override
				public void parsingComplete() {
					String metaTag = "/photos/";		
					NewInfraLorladorDatabase.getInstance(getApplicationContext()).deleteFileWithMetaTagAfterTime(metaTag, currentTime);
					
				}
			};
			// Same call as in the export service, but as a favorite in place of an export.
			NewInfraLorladorApi.getInstance(getApplicationContext()).getPhotoAlbum(album.mId, currentTime, album.mLocalPath, NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE, parsingStatus);
		} catch (NetworkUnavailableExeption e) {
			e.printStackTrace();
		}catch (SessionExpiredException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		} catch (RequestErrorException e) {
			e.printStackTrace();
		} catch (OTLException e) {
			e.printStackTrace();
		}
		// Runs even if the album request failed.
		mDb.favoritePhotoAlbum(album);
	}
	
	/**
	 * Remove the metadata from our Favorites database table, cancel pending downloads
	 *  and stop observing the local copies.
	 *  @param metadatas - the file metadata to remove
	 */
	private void unStarredFiles(NewInfraFileMetaData... metadatas){
		for (NewInfraFileMetaData metadata: metadatas){
			// Albums that are not photo albums keep their favorite record, but their downloads are
			// still cancelled and their observers still stopped below.
			if (metadata instanceof Album){
				if ((((Album)metadata).mMetaTag.startsWith("photo"))){
	    			mDb.unfavoritePhotoAlbum(((Album)metadata));
				}
			}else{
				mDb.unfavoriteFile(1, metadata.mId);
			}
			
			// Looked up once per item. After the downloader is started the instance may still be
			// null, and cancellation is then skipped for this item.
			LorladorDownloader downloadService = LorladorDownloader.getInstance();
			if (downloadService == null){ 
				LorladorDownloader.startDownloadService(getApplicationContext());
				downloadService = LorladorDownloader.getInstance();
			}
			if (downloadService != null){
				downloadService.cancelDownloadFile(metadata, this);
			}
			
			// Only completed downloads are expected to be watched by the file observer.
			if(metadata.mDownloadComplete){
				LorladorLocalFileObserverService.getInstance().stopObserver(metadata.mLocalPath);
			}
		}
		Intent broadcastIntent = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
		LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(broadcastIntent);
		// Started once, after the whole batch has been processed.
		LorladorDeleteService.startDeleteService(getApplicationContext());
	}

	/***
	 * Start favoriting the specified file metadata in the background.
	 * @param c - The context to use
	 * @param metadata - The metadata to start favoriting
	 */
	public static void favoriteService(Context c, NewInfraFileMetaData metadata){
		// Single and batch favorites log different events. Unfavoriting logs none.
		FlurryAgent.logEvent("Favorite_confirm_v1");
		Intent favoriteFileIntent = new Intent(c, LorladorFavoriteService.class);
		favoriteFileIntent.setAction("com.lorlador.android.ACTION_STARRED_FILE");
		favoriteFileIntent.putExtra("file_metadata", metadata);
		c.startService(favoriteFileIntent); 
	}
	
	/***
	 * Start unfavoriting the specified file metadata in the background.
	 * @param c - The context to use
	 * @param metadata - The metadata to start unfavoriting
	 */
	public static void unfavoriteService(Context c, NewInfraFileMetaData metadata){
		Intent unfavoriteFileIntent = new Intent(c, LorladorFavoriteService.class);
		unfavoriteFileIntent.setAction("com.lorlador.android.ACTION_UNSTARRED_FILE");
		unfavoriteFileIntent.putExtra("file_metadata", metadata);
		c.startService(unfavoriteFileIntent); 
	}
	/***
	 * Start favoriting the specified file metadata in the background.
	 * This version is used when the user selects items in a multi-select menu.
	 * @param c - The context to use
	 * @param metadatas - The metadata to start favoriting
	 */
	public static void favoriteService(Context c, NewInfraFileMetaData... metadatas){
		// A call with exactly one metadata resolves to the single-item overload, because Java
		// prefers a non-varargs match. This overload is reached with zero, several or an explicit
		// array of items.
		FlurryAgent.logEvent("favoriteFile");
		Intent favoriteFileIntent = new Intent(c, LorladorFavoriteService.class);
		favoriteFileIntent.setAction("com.lorlador.android.ACTION_STARRED_FILES");
		// Converted to Parcelable[] so that onHandleIntent can read it back with
		// getParcelableArrayExtra.
		Parcelable[] items = FileUtil.convertFileMetaDataArrayToParcelableArray(metadatas);
		favoriteFileIntent.putExtra("file_metadatas", items);
		c.startService(favoriteFileIntent); 
	}
	
	/***
	 * Start unfavoriting the specified file metadata in the background.
	 * This version is used when the user selects items in a multi-select menu.
	 * @param c - The context to use
	 * @param metadatas - The metadata to start unfavoriting
	 */
	public static void unfavoriteService(Context c, NewInfraFileMetaData... metadatas){
		Intent unfavoriteFileIntent = new Intent(c, LorladorFavoriteService.class);
		unfavoriteFileIntent.setAction("com.lorlador.android.ACTION_UNSTARRED_FILES");
		Parcelable[] items = FileUtil.convertFileMetaDataArrayToParcelableArray(metadatas);
		unfavoriteFileIntent.putExtra("file_metadatas",items);
		c.startService(unfavoriteFileIntent); 
	}

}
