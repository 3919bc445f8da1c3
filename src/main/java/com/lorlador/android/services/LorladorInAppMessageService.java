package com.lorlador.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.LogUtil;

/**
 * Background IntentService for fetching inApp Messages in a background thread.
 */
public class LorladorInAppMessageService extends IntentService {
	private static final String TAG = LorladorInAppMessageService.class.getSimpleName();
	
	
	@Override
	public void onCreate() {
		// Nothing to set up. The request helper is fetched on every call.
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	


	public LorladorInAppMessageService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only one action is handled, and other actions are ignored. This action contains
		// ".services", unlike the actions used by the other services.
		String action = intent.getAction();
		//handle the intent based on the action 
		if (action.equals("com.lorlador.android.services.ACTION_GET_INAPP_MESSAGE")){
			getInAppMessage();
		}
	}
	
	/**
	 * Performs the actual work of the service. 
	 */
	private void getInAppMessage(){
		
		ContentRequestUtil request = ContentRequestUtil.getInstance(getApplicationContext());
		// Runs on the IntentService worker thread, not on the thread that called
		// getInAppMessageService.
		request.getInAppMessages();
	}

	/**
	 * Start fetching inApp Messages
	 * @param c - The context to use
	 */
	public static void getInAppMessageService(Context c){
		LogUtil.d(TAG, "getInAppMessageService");
		Intent getMessageIntent = new Intent(c, LorladorInAppMessageService.class);
		// Must equal the string checked in onHandleIntent exactly.
		getMessageIntent.setAction("com.lorlador.android.services.ACTION_GET_INAPP_MESSAGE");
	    c.startService(getMessageIntent);
	}



}
