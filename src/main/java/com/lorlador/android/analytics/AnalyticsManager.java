/*
 * Sends analytics events to the server in the background when the user's preference allows it.
 * getInstance lazily creates one shared manager that holds the application context. logEvent reads
 * the app version and the ids from preferences, builds an event, and queues an AnalyticsEventTask
 * on a fixed pool of two threads. Each task opens a connection through the connection factory and
 * POSTs a JSON body that wraps the single event in an "events" array with its own send timestamp,
 * then logs the response code. setConnectionFactory can replace the factory; otherwise the first
 * send installs the default one.
 */
package com.lorlador.android.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.AbsConnectionFactory;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.utils.LogUtil;
import com.nostra13.universalimageloader.core.assist.deque.LinkedBlockingDeque;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {
	private static final String TAG = AnalyticsManager.class.getSimpleName();

	private AbsConnectionFactory mConnectionFactory;
	private static Context sContext;
	/**
	 * Volatile so the unlocked null check in getInstance sees a fully built instance.
	 */
	private static volatile AnalyticsManager sInstance;
	private static final Object LOCK = new Object();
	private ApplicationPreferences mPrefs;
	/**
	 * Tasks wait here while both pool threads are busy.
	 */
	private final BlockingQueue<Runnable> mEventQueue = new LinkedBlockingDeque<Runnable>();

	private static final int NUMBER_OF_CORES = 2;
	private static final int KEEP_ALIVE_TIME = 2;

	/**
	 * Core and maximum size are both 2, so at most two events are sent at once.
	 */
	private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES,
			NUMBER_OF_CORES, KEEP_ALIVE_TIME, TimeUnit.SECONDS, mEventQueue);

	private static final String EVENT_END_POINT = "/analytics/event";

	/* Message Type */
	public static final String ANALYTICS_MESSAGE_TYPE = "activity";
	/* Topic */
	public static final String ANALYTICS_TOPIC = "analytics_mob";
	/* Key */
	public static final String ANALYTICS_KEY = "client.mob";

	// folder
	public static final String ANALYTICS_OBJECT_DRIVE = "folder";
	// photo
	public static final String ANALYTICS_OBJECT_PHOTOS = "photo";
	// video
	public static final String ANALYTICS_OBJECT_VIDEOS = "video";
	// music
	public static final String ANALYTICS_OBJECT_MUSIC = "music";
	// document
	public static final String ANALYTICS_OBJECT_DOCUMENTS = "document";
	// favorite
	public static final String ANALYTICS_OBJECT_FAVORITES = "favorite";
	// user.account.manage
	public static final String ANALYTICS_OBJECT_ACCOUNT_MANAGE = "user.account.manage";

	/* Actions */
	public static final String ANALYTICS_ACTION_VIEW = "view";
	public static final String ANALYTICS_ACTION_LOGIN = "login";
	public static final String ANALYTICS_ACTION_LOGOUT = "logout";

	/**
	 * Reads sContext, so getInstance must set it before calling this.
	 */
	private AnalyticsManager() {
		mPrefs = new ApplicationPreferences(sContext);
	}

	/**
	 * Singleton implementation to return a private static instance of
	 * AnalyticsManager
	 * 
	 * @param context
	 *            Context from application in use.
	 * @return AnalyticsManager instance
	 * @see AnalyticsManager
	 */
	public static AnalyticsManager getInstance(Context context) {
		if (sInstance == null) {
			synchronized (AnalyticsManager.class) {
				// Stores the application context, not the caller's, so the shared manager does not
				// hold an activity.
				sContext = context.getApplicationContext();
				if (sInstance == null) {
					sInstance = new AnalyticsManager();
				}
			}
		}
		return sInstance;
	}

	public void logEvent(String action, String object) {
		// With analytics off, no event is built and nothing is queued.
		if (mPrefs.isLorladorAnalyticsOn()) {
			String appVersion = "";
			try {
				final PackageManager pm = sContext.getPackageManager();
				if (pm != null) {
					// If this lookup throws, appVersion keeps its empty default and the event is
					// still sent.
					final PackageInfo pi = pm.getPackageInfo(sContext.getPackageName(), 0);
					appVersion = pi.versionName;
				}
			} catch (final Exception e) {
				// do nothing
			}
			// Platform is "Android" and its version is the SDK level as text, for example 30
			// becomes "30".
			final AnalyticsEvent event = new AnalyticsEvent.EventBuilder().action(action)
					.object(object).application(sContext.getString(R.string.app_name))
					.applicationVersion(appVersion).platform("Android")
					.platformVersion(String.valueOf(android.os.Build.VERSION.SDK_INT))
					.partnerId(mPrefs.getAnalyticsPartnerId()).userId(mPrefs.getAnalyticsUserId())
					.accountId(mPrefs.getsAnalyticsAccountId()).createEvent();

			// Returns at once; the POST happens on a pool thread.
			mExecutor.execute(new AnalyticsEventTask(event));

		}
	}

	private class AnalyticsEventTask implements Runnable {

		private AnalyticsEvent mEvent;

		public AnalyticsEventTask(AnalyticsEvent event) {
			mEvent = event;

		}

		@Override
		public void run() {
			try {
				// The URL is the API host followed by /analytics/event.
				HttpURLConnection connection = getConnection(
						NewInfraLorladorApi.getInstance(sContext).getHost() + EVENT_END_POINT);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");

				JSONArray events = new JSONArray();
				events.put(mEvent);

				// The body is {"events":[event],"timestamp":seconds}: the event keeps its creation
				// time, and the wrapper records when it was sent.
				JSONObject event = new JSONObject();
				event.put(AnalyticsEvent.EVENT_EVENTS, events);
				event.put(AnalyticsEvent.EVENT_TIMESTAMP, System.currentTimeMillis() / 1000);

				OutputStream os = connection.getOutputStream();
				// getBytes uses the platform default charset.
				os.write(event.toString().getBytes());

				// Reading the response code completes the request; the code is only logged.
				int responseCode = connection.getResponseCode();
				LogUtil.d(TAG, "Analytics event response: " + responseCode);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A factory set here is used for every connection opened after this call.
	 */
	public void setConnectionFactory(AbsConnectionFactory factory) {
		mConnectionFactory = factory;
	}

	public AbsConnectionFactory getConnectionFactory() {
		return mConnectionFactory;
	}

	private HttpURLConnection getConnection(final String url) throws IOException {
		// The default factory is installed only on the first send if none was set.
		if (mConnectionFactory == null) {
			mConnectionFactory = NewInfraLorladorApi.HttpConnectionFactory.getInstance();
		}

		return mConnectionFactory.createConnection(url);
	}
}
