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
import com.lorlador.android.utils.NotificationUtil;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

/**
 * Background IntentService for Exporting a file or folder to a directory on the device in a background thread. 
 */
public class LorladorExportService extends IntentService {
	/**
	 * Used both as the log tag and as the worker thread name passed to IntentService.
	 */
	private static final String TAG = LorladorExportService.class.getSimpleName();
	private NewInfraLorladorDatabase mDb;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched in onCreate rather than in the constructor because the application context is
		// not available until the service is attached.
		mDb = NewInfraLorladorDatabase.getInstance(this.getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public LorladorExportService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on its worker thread, one intent at a time, so the blocking
		// calls below stay off the caller's thread. Intents with any other action are ignored.
		String action = intent.getAction();

    	if (action.equals("com.lorlador.android.ACTION_EXPORT_FILE")) {
			NewInfraFileMetaData file = intent.getParcelableExtra("file_metadata");
			exportFiles(file);
    	}else if (action.equals("com.lorlador.android.ACTION_EXPORT_MULTIPLE_FILES")){
    		// The extra comes back as a Parcelable[], which cannot be cast to
    		// NewInfraFileMetaData[], so it is converted through FileUtil first.
    		Parcelable[] files =intent.getParcelableArrayExtra("file_metadatas");
    		NewInfraFileMetaData[] fileMetas = FileUtil.convertParcelableArrayToFileMetaDataArray(files);
    		exportFiles(fileMetas);
    	}else if (action.equals("com.lorlador.android.ACTION_REMOVE_EXPORT_FILE")){
			NewInfraFileMetaData file = intent.getParcelableExtra("file_metadata");
			removeExportFiles(file);
    	}
	}

	/**
	 * Export the specified files. <br>
	 * @param metaDatas - the file metadata to export
	 */
	private void exportFiles(NewInfraFileMetaData... metaDatas){
		for (NewInfraFileMetaData metaData : metaDatas){
    		// Albums whose meta tag does not start with "photo" are skipped entirely. Only photo
    		// albums and plain files get queued.
    		if (metaData instanceof Album){
    			if (((Album)metaData).mMetaTag.startsWith("photo")){
    				// The photos list is fetched synchronously before the album download, so both
    				// finish before the next item is handled.
    				ContentRequestUtil.getInstance(getApplicationContext()).getListSynchronously(false, "photos",
							metaData.getPath(), metaData.mName);
    				downloadPhotoAlbum(((Album)metaData));
    			}
    			

    		}else{
    			// Only queues the file in the database. Nothing is transferred until startDownload
    			// runs after the loop.
    			mDb.downloadFile(NewInfraLorladorDatabase.DOWNLOAD_TYPE_EXPORT, metaData.mId, metaData.mName, metaData.mMime, metaData.mLocalPath);
    			
    			
    		}
    		
    		
    	}
		// Called once after every item is queued, even when nothing was queued.
		DownloadUtil.startDownload(getApplicationContext());		
	}
	
	/**
	 * Download all of the photos in the specified photo album.
	 *  <br>
	 * @param album - the album to download photos from
	 */
	private void downloadPhotoAlbum(Album album){
		try {
			// The same timestamp goes to getPhotoAlbum and to the cleanup in parsingComplete, so
			// both refer to this one request.
			final long currentTime = System.currentTimeMillis();;
			NewInfraLorladorApi.ParsingResponseStatus parsingStatus = new NewInfraLorladorApi.ParsingResponseStatus() {
				@Override
				public void shouldUpdate() {
				}
				
				@Override
				public void parsingComplete() {
					String metaTag = "/photos/";		
					// Uses the shared database instance rather than the mDb field.
					NewInfraLorladorDatabase.getInstance(getApplicationContext()).deleteFileWithMetaTagAfterTime(metaTag, currentTime);
					
				}
			};
			NewInfraLorladorApi.getInstance(getApplicationContext()).getPhotoAlbum(album.mId, currentTime, album.mLocalPath, NewInfraLorladorDatabase.DOWNLOAD_TYPE_EXPORT, parsingStatus);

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
		// Runs whether or not the album request succeeded.
		mDb.downloadPhotoAlbumFiles(album.mId, album.mLocalPath, "image/*", NewInfraLorladorDatabase.DOWNLOAD_TYPE_EXPORT);
		
		
	}
	
	/**
	 * Remove the specified files from an export folder. <br>
	 * @param metadatas - the file metadatas to remove
	 */
	private void removeExportFiles(NewInfraFileMetaData... metadatas){
		
		// getInstance returns null while the downloader is not running. Even after starting it,
		// the instance may still be null, so the cancel below is guarded.
		LorladorDownloader downloadService = LorladorDownloader.getInstance();
		if (downloadService == null){ 
			LorladorDownloader.startDownloadService(getApplicationContext());
			downloadService = LorladorDownloader.getInstance();
		}
		for (NewInfraFileMetaData metadata: metadatas){
			// Null entries are skipped. The exported record is deleted even when no downloader
			// instance was available to cancel.
			if (metadata != null){
				if (downloadService != null){
					downloadService.cancelDownloadFile(metadata, this);
				}
				mDb.deleteExportedRecord(metadata);
			}
		}
		NotificationUtil.dismissNotification(this.getApplicationContext(),
				1004);
		// Sent once after all removals so that listening screens reload.
		Intent broadcastIntent = new Intent("com.lorlador.android.ACTION_REFRESH_FAVORITES");
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
		bManager.sendBroadcast(broadcastIntent);
	}
	/***
	 * Start exporting a file or folder in the background.
	 * @param c - The context to use
	 * @param metadata - The file metadata to export
	 */
	public static void exportService(Context c, NewInfraFileMetaData metadata){
		FlurryAgent.logEvent("exportFile");
		LogUtil.d(TAG, "Export file: " + metadata);
		Intent exportFileIntent = new Intent(c, LorladorExportService.class);
    	exportFileIntent.setAction("com.lorlador.android.ACTION_EXPORT_FILE");
    	// The action and extra key must match the ones read in onHandleIntent.
    	exportFileIntent.putExtra("file_metadata", metadata);
		c.startService(exportFileIntent);

	}
	/***
	 * Start exporting a file or folder in the background.
	 * @param c - The context to use
	 * @param metadatas - The file metadatas to export
	 */
	public static void exportService(Context c, NewInfraFileMetaData[] metadatas){
		FlurryAgent.logEvent("exportFile");
		Intent exportFileIntent = new Intent(c, LorladorExportService.class);
    	exportFileIntent.setAction("com.lorlador.android.ACTION_EXPORT_MULTIPLE_FILES");
    	// Stored as a parcelable array extra, which onHandleIntent reads back with
    	// getParcelableArrayExtra.
    	exportFileIntent.putExtra("file_metadatas", metadatas);
		c.startService(exportFileIntent);

	}
	/***
	 * Start removing the export folder in the background.
	 * @param c - The context to use
	 * @param metadata - The file metadata to remove
	 */
	public static void removeExportfileService(Context c, NewInfraFileMetaData metadata){
		// Logs the same "exportFile" event as the export methods.
		FlurryAgent.logEvent("exportFile");
		Intent exportFileIntent = new Intent(c, LorladorExportService.class);
    	exportFileIntent.setAction("com.lorlador.android.ACTION_REMOVE_EXPORT_FILE");
    	exportFileIntent.putExtra("file_metadata", metadata);
		c.startService(exportFileIntent);

	}


}
