package com.lorlador.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.FileObserver;
import android.os.IBinder;

import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * In-memory service to keep track of the path to observe the changes on favorite files.
 *
 */
public class LorladorLocalFileObserverService extends Service {
	
	private static final String TAG = LorladorLocalFileObserverService.class.getSimpleName();
	private NewInfraLorladorDatabase mDb;
	/**
	 * volatile so that the instance set in onCreate is visible to other threads, such as the
	 * FileObserver event thread and the IntentService workers that call stopObserver. It is null
	 * until onCreate runs.
	 */
	private static volatile LorladorLocalFileObserverService sInstance;
	
	/**
	 * One observer per media type. Each watches the parent directory of the first file of that
	 * type added, and later files of that type reuse it.
	 */
	private SingleFileObserver mPhotosObserver;
	private SingleFileObserver mMusicObserver;
	private SingleFileObserver mVideosObserver;
	private SingleFileObserver mDocumentsObserver;
	
	/**
	 * Full paths of the watched files. Events for paths not in this list are ignored. The list is
	 * null before the first add and after stopAllObservers.
	 */
	private ArrayList<String> mPathList;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mDb = NewInfraLorladorDatabase.getInstance(getApplicationContext());
		startAllObservers();
		sInstance = this;
	}
	
	/**
	 * Returns the running instance of this observer service.
	 */
	public static LorladorLocalFileObserverService getInstance(){
		return sInstance;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service after it is killed. onCreate then
		// rebuilds the observers from the database.
		return Service.START_STICKY;
	}
	/***
	 * Start the observer service.
	 */
	public static void startObserving(Context c){
		Intent startIntent = new Intent(c, LorladorLocalFileObserverService.class);
		c.startService(startIntent);
	}
	
	/**
	 * Stop the observer service.
	 */
	public static void stopObserving(Context c){
		Intent stopIntent = new Intent(c, LorladorLocalFileObserverService.class);
		c.stopService(stopIntent);
	}
	
	@Override
	public void onDestroy() {
		stopAllObservers();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Add a local file and its type to observe.
	 */
	public void addObserver(String filePath, String mimetype){
		// Adding a path that is already watched does nothing.
		if (getIndexfromWatchingList(filePath) == -1){
			addFile(filePath, mimetype);
		}

	}
	/**
	 * Start all observers by fetching the downloaded local file paths from the database.
	 */
	private void startAllObservers(){
		// Column 0 is the local path and column 1 is the MIME type.
		Cursor c = mDb.getDownloadedLocalPath();
		while(c.moveToNext())
		{
			String localpath = c.getString(0);
			String mime = c.getString(1);
			addObserver(localpath, mime);
		}
		c.close();
	}
	
	/**
	 * Stop observing the changes in the local file path.
	 */
	public void stopObserver(String filePath){		
		int index = getIndexfromWatchingList(filePath);
		if (index >= 0){
			// Only the path is dropped. The directory observer keeps running.
			mPathList.remove(index);
		}
		LogUtil.d(TAG, "stopObserver: " + filePath );
	}
	
	/**
	 * Stop all observers.
	 */
	private void stopAllObservers(){
		if (mPhotosObserver != null){
			mPhotosObserver.stopWatching();
			mPhotosObserver = null;
		}
		if (mMusicObserver != null){
			mMusicObserver.stopWatching();
			mMusicObserver = null;
		}
		if (mVideosObserver != null){
			mVideosObserver.stopWatching();
			mVideosObserver = null;
		}
		if (mDocumentsObserver != null){
			 mDocumentsObserver.stopWatching();
			 mDocumentsObserver = null;
		}
		if (mPathList != null){
			mPathList.clear();
			mPathList = null;
		}
	}
	
	/**
	 * Get the index where the file path is currently being watched, or -1.
	 */
	private int getIndexfromWatchingList(String filePath){
		int index = -1;
		if (mPathList != null){
			for (int i = 0; i < mPathList.size(); i++){
				String path = mPathList.get(i);
				if (path.equals(filePath)){
					index = i;
					break;
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Helper method to keep track of the file paths and add it to the appropriate observer.
	 */
	private void addFile(String filePath, String mime){
		if (mPathList == null){
			mPathList = new ArrayList<String>();
		}

		File file = new File(filePath);
		String parent = file.getParent();
		mPathList.add(filePath);
		String type = mime;
		// Matched by prefix, so "image/jpeg" goes to the photos observer. Anything that is not
		// image, video or audio goes to the documents observer.
		if (type.startsWith("image")){			
			if (mPhotosObserver == null){
				mPhotosObserver = 	new SingleFileObserver(parent);
				mPhotosObserver.startWatching();
			}
			
		}else if (type.startsWith("video")){
			if (mVideosObserver == null){
				mVideosObserver = 	new SingleFileObserver(parent);
				mVideosObserver.startWatching();
			}
			
		}else if (type.startsWith("audio")){
			if (mMusicObserver == null){
				mMusicObserver = 	new SingleFileObserver(parent);
				mMusicObserver.startWatching();
			}
			
		}else{
			if (mDocumentsObserver == null){
				mDocumentsObserver = 	new SingleFileObserver(parent);
				mDocumentsObserver.startWatching();
			}
		}  

	}
	
	/**
	 * Watches a directory and drops watched favorites when their files change, move or are deleted.
	 *
	 */
	class SingleFileObserver extends FileObserver {
		private String mPath = null;
		public SingleFileObserver(String path, int mask) {
			super(path, mask);
			mPath = path;
		}
		public SingleFileObserver(String path) {
			// Listens for all events. onEvent filters them down to the change, move and delete
			// events.
			this(path, FileObserver.ALL_EVENTS);
			mPath = path;
		}
		@Override
		public void onEvent(int event, String path) {
			if (path != null){
				String filepath;
				// FileObserver reports the name relative to the watched directory, so it is joined
				// to that directory to match the full paths in mPathList.
				filepath = mPath + File.separator + path;
				// Masking with ALL_EVENTS strips extra flag bits, such as the directory flag, so
				// that the switch cases match.
				int evt = (event & FileObserver.ALL_EVENTS);
				switch (evt) { 	
					
					case FileObserver.DELETE:
					case FileObserver.MOVED_TO:
					case FileObserver.MOVED_FROM:
					case FileObserver.MOVE_SELF:
					case FileObserver.DELETE_SELF:
					case FileObserver.MODIFY:	
						// Only tracked files react. A watched favorite that is modified, moved or
						// deleted is unfavorited, marked deleted and no longer tracked.
						if (getIndexfromWatchingList(filepath) >= 0){
							mDb.unfavoriteFile(filepath);
							mDb.favoriteFileDeleted(filepath);
							stopObserver(filepath);							
							LogUtil.d(TAG, "observer event: " + evt + " removed file: " + filepath );
						}
					break;	
				}
			}
		} 
	}
}
