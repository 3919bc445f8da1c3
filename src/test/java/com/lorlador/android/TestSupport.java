package com.lorlador.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.ContentRequestUtil;
import com.lorlador.android.utils.RequestCacheUtil;
import com.lorlador.stubserver.LorladorServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Robolectric gives each test a new application, while the app's singletons live in static
 * fields: resetSingletons drops them between tests. The replacement server runs in-process on a
 * free port, and the app reaches it through its server-URL setting.
 */
public final class TestSupport {

    public static final String EMAIL = "user@lorlador.test";
    public static final String PASSWORD = "secret1";

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A server with one account, which the app is pointed at but not signed in to. */
    public static LorladorServer startServer() throws Exception {
        // the device's storage is there
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File data = Files.createTempDirectory("lorlador-server").toFile();
        LorladorServer server = new LorladorServer(data, context().getString(R.string.lorlador_app_id),
                context().getString(R.string.lorlador_app_secret));
        server.addAccount(EMAIL, PASSWORD, "Test User");
        new ApplicationPreferences(context()).setServerUrl(server.start(0));
        return server;
    }

    /** Signs the account in through the app's own sign-in request. */
    public static void signIn() throws Exception {
        com.lorlador.android.datamodels.AuthenticationFields auth =
                new com.lorlador.android.datamodels.AuthenticationFields();
        auth.mEmail = EMAIL;
        auth.mPassword = PASSWORD;
        NewInfraLorladorApi.getInstance(context()).authenticate(auth);
    }

    /** Writes a file with that content at path, below the account's home on the server. */
    public static void put(LorladorServer server, String path, String content) throws Exception {
        File file = new File(server.account(EMAIL).home, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The names of the cursor's items; the cursor is closed. */
    public static List<String> names(Cursor c) {
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(NewInfraFileMetaData.getMetaFromCursor(c).mName);
        }
        c.close();
        return names;
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app started, as the system would. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> service = (Class<? extends android.app.Service>) Class
                    .forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    public static void waitForServer(File file) throws Exception {
        waitFor(() -> {
            runStartedServices();
            return file.isFile();
        });
    }

    /** Gives the activity the result of the activity it started for one. */
    public static Intent answer(Activity activity, Activity started,
            ShadowActivity.IntentForResult request) {
        shadowOf(activity).receiveResult(request.intent, shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        return shadowOf(started).getResultIntent();
    }

    /** The upload destination picker chooses the root. */
    public static void chooseRoot(Activity activity) throws Exception {
        ShadowActivity.IntentForResult choose = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8000, choose.requestCode);
        Activity picker = Robolectric.buildActivity(FileChooseDestinationActivity.class, choose.intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.file_upload_upload_button).performClick();
        answer(activity, picker, choose);
    }

    public static void resetSingletons() {
        // the services of the test that ended stop their workers
        for (android.app.Service service : new android.app.Service[] {
                com.lorlador.android.services.UploadManager.getInstance(),
                com.lorlador.android.services.LorladorCameraUploader.getInstance(),
                com.lorlador.android.services.LorladorDownloader.getInstance(),
                com.lorlador.android.services.LorladorLocalFileObserverService.getInstance() }) {
            if (service != null) {
                service.onDestroy();
            }
        }
        // the background work of the test that ended finishes first (its analytics sends, its
        // tasks): each piece looks the API up through the context it kept, and would bring back a
        // dropped instance bound to that test
        Object analytics = clear(com.lorlador.android.analytics.AnalyticsManager.class, "sInstance");
        java.util.concurrent.ExecutorService sends = null;
        if (analytics != null) {
            try {
                Field f = analytics.getClass().getDeclaredField("mExecutor");
                f.setAccessible(true);
                sends = (java.util.concurrent.ExecutorService) f.get(analytics);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            sends.shutdown();
        }
        ContentRequestUtil.shutdownNow();
        java.util.concurrent.ThreadPoolExecutor tasks =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 30000;
        while ((tasks.getActiveCount() > 0 || !ContentRequestUtil.isExecutorTerminated()
                || (sends != null && !sends.isTerminated())) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        clear(com.lorlador.android.analytics.AnalyticsManager.class, "sContext");
        // not closed: a background task of the test that ended may still read it
        clear(NewInfraLorladorDatabase.class, "sInstance");
        clear(VolleyRequestManager.class, "sInstance");
        clear(NewInfraLorladorApi.class, "sInstance");
        RequestCacheUtil.clearCache();
        setStatic(LorladorApplication.class, "sStartedActivities", 0);
    }

    private static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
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
