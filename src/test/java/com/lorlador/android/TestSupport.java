package com.lorlador.android;

import com.lorlador.android.data.NewInfraLorladorDatabase;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application, while the app's singletons live in static
 * fields; this drops them between tests.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetSingletons() {
        NewInfraLorladorDatabase db = (NewInfraLorladorDatabase) clear(NewInfraLorladorDatabase.class, "sInstance");
        if (db != null) {
            db.close();
        }
    }

    private static Object clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            Object old = f.get(null);
            f.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
