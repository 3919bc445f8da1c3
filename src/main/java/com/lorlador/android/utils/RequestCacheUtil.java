package com.lorlador.android.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers, per request key, whether a fetch is running and when the last one succeeded, so a
 * list is fetched again only once its data is older than five minutes.
 */
public class RequestCacheUtil {

    private static final long EXPIRY_MS = 5 * 60 * 1000L;

    private static final Set<String> sActive = new HashSet<String>();
    private static final Map<String, Long> sRequestTimes = new HashMap<String, Long>();

    public static synchronized boolean isRequestActive(String key) {
        return sActive.contains(key);
    }

    /** True when the key never succeeded or its last success is five minutes old. */
    public static synchronized boolean isExpired(String key) {
        Long time = sRequestTimes.get(key);
        return time == null || System.currentTimeMillis() - time >= EXPIRY_MS;
    }

    public static synchronized void submitRequest(String key) {
        sActive.add(key);
    }

    public static synchronized void putRequestTime(String key) {
        sRequestTimes.put(key, System.currentTimeMillis());
    }

    public static synchronized void removeRequest(String key) {
        sActive.remove(key);
    }

    /** Every list is fetched again on its next request. */
    public static synchronized void clearCache() {
        sRequestTimes.clear();
    }
}
