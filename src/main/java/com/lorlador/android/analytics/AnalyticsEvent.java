/*
 * An analytics event is a JSONObject whose keys are all filled in its constructor. The short
 * constructor stamps the current time and carries no account ids or device data. The long one,
 * used by EventBuilder.createEvent, takes a caller-given timestamp and adds the three id fields
 * plus a nested custom_data object with the device model and manufacturer. Both add the fixed
 * topic, message type and key from AnalyticsManager. EventBuilder gathers the fields through
 * chained setters, and each createEvent call returns a new event.
 */
package com.lorlador.android.analytics;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being a JSONObject lets an event go straight into a JSONArray and be serialized with the request
 * body.
 */
public class AnalyticsEvent extends JSONObject {
	/**
	 * These strings are the JSON key names as sent.
	 */
	public static final String EVENT_ACTION = "action";
	public static final String EVENT_OBJECT = "object";
	public static final String EVENT_TIMESTAMP = "timestamp";
	public static final String EVENT_APPLICATION = "application";
	public static final String EVENT_APPLICATION_VERSION = "application_version";
	public static final String EVENT_PLATFORM = "platform";
	public static final String EVENT_PLATFORM_VERSION = "platform_version";
	public static final String EVENT_PARENT_ACCOUNT_ID = "parent_account_id";
	public static final String EVENT_USER_ID = "user_id";
	public static final String EVENT_ACCOUNT_ID = "account_id";
	public static final String EVENT_TOPIC = "topic";
	public static final String EVENT_MESSAGE_TYPE = "message_type";
	public static final String EVENT_KEY = "key";
	public static final String EVENT_CUSTOM_DATA = "custom_data";
	public static final String EVENT_DEVICE = "device";
	public static final String EVENT_MANUFACTURER = "manufacturer";
	public static final String EVENT_EVENTS = "events";

	public AnalyticsEvent(String action, String object, String application,
			String applicationVersion, String platform, String platformVersion) {

		// With org.json, putting a null value removes the key, so an argument passed as null
		// leaves that key out of the event. A JSONException would leave only the keys put before
		// it.
		try {
			put(EVENT_ACTION, action);
			put(EVENT_OBJECT, object);

			// Seconds, not milliseconds: 1700000000123 ms divided by 1000 gives 1700000000.
			put(EVENT_TIMESTAMP, System.currentTimeMillis() / 1000);
			put(EVENT_APPLICATION, application);
			put(EVENT_APPLICATION_VERSION, applicationVersion);
			put(EVENT_PLATFORM, platform);
			put(EVENT_PLATFORM_VERSION, platformVersion);

			put(EVENT_TOPIC, AnalyticsManager.ANALYTICS_TOPIC);
			put(EVENT_MESSAGE_TYPE, AnalyticsManager.ANALYTICS_MESSAGE_TYPE);
			put(EVENT_KEY, AnalyticsManager.ANALYTICS_KEY);

		} catch (JSONException e) {
		}
	}

	public AnalyticsEvent(String action, String object, long timestamp, String application,
			String applicationVersion, String platform, String platformVersion,
			String partnerId, String userId, String accountId) {
		try {
			put(EVENT_ACTION, action);
			put(EVENT_OBJECT, object);
			put(EVENT_TIMESTAMP, timestamp);

			put(EVENT_APPLICATION, application);
			put(EVENT_APPLICATION_VERSION, applicationVersion);
			put(EVENT_PLATFORM, platform);
			put(EVENT_PLATFORM_VERSION, platformVersion);

			// The partnerId argument is sent under parent_account_id.
			put(EVENT_PARENT_ACCOUNT_ID, partnerId);
			put(EVENT_USER_ID, userId);
			put(EVENT_ACCOUNT_ID, accountId);

			put(EVENT_TOPIC, AnalyticsManager.ANALYTICS_TOPIC);
			put(EVENT_MESSAGE_TYPE, AnalyticsManager.ANALYTICS_MESSAGE_TYPE);
			put(EVENT_KEY, AnalyticsManager.ANALYTICS_KEY);

			// Device details are nested under custom_data rather than placed at the top level.
			JSONObject customData = new JSONObject();
			customData.put(EVENT_DEVICE, android.os.Build.MODEL);
			customData.put(EVENT_MANUFACTURER, android.os.Build.MANUFACTURER);
			put(EVENT_CUSTOM_DATA, customData);
		} catch (JSONException e) {

		}

	}

	/**
	 * Fields never set stay null and so are left out of the event; there is no setter for the
	 * timestamp.
	 */
	public static class EventBuilder {

		private String mAction;
		private String mObject;
		// Seconds, like the other event timestamps
		private long mTimeStamp = System.currentTimeMillis() / 1000;
		private String mApplication;
		private String mApplicationVersion;
		private String mPlatformVersion;
		private String mPlatform;
		private String mPartnerId;
		private String mUserId;
		private String mAccountId;

		/**
		 * The timestamp was fixed when this builder was created, so events made later from the
		 * same builder carry that same time.
		 */
		public AnalyticsEvent createEvent() {
			AnalyticsEvent event = new AnalyticsEvent(mAction, mObject,
					mTimeStamp, mApplication, mApplicationVersion, mPlatform, mPlatformVersion,
					mPartnerId, mUserId, mAccountId);
			return event;
		}

		/**
		 * Each setter overwrites its field and returns this builder for chaining.
		 */
		public EventBuilder action(String action) {
			mAction = action;
			return this;
		}

		public EventBuilder object(String object) {
			mObject = object;
			return this;
		}

		public EventBuilder application(String application) {
			mApplication = application;
			return this;
		}

		public EventBuilder applicationVersion(String applicationVersion) {
			mApplicationVersion = applicationVersion;
			return this;
		}

		public EventBuilder platform(String platform) {
			mPlatform = platform;
			return this;
		}

		public EventBuilder platformVersion(String platformVersion) {
			mPlatformVersion = platformVersion;
			return this;
		}

		public EventBuilder partnerId(String partnerId) {
			mPartnerId = partnerId;
			return this;
		}

		public EventBuilder userId(String userId) {
			mUserId = userId;
			return this;
		}

		public EventBuilder accountId(String accountId) {
			mAccountId = accountId;
			return this;
		}

	}
}
