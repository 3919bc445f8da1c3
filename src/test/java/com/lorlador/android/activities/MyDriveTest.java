/*
 * Drives the My Drive screen (FileStructureActivity) under Robolectric against a stub
 * LorladorServer seeded with a text file, a folder holding a picture and an empty folder. It
 * checks that browsing, opening, sorting, refreshing, creating, renaming, moving, deleting,
 * sharing, quick actions, multiple selection, the drawer and the analytics fetch work, looking
 * both at the list and at the real files in the account's home directory. setUp seeds the server,
 * signs in and marks the tours seen before the activity is built, and tearDown stops the server
 * and resets singletons, so every test starts from the same three root entries. The helpers read
 * names through the list adapter's cursors and poll with TestSupport.waitFor until the expected
 * order appears. Private fields are reached by reflection where the UI gives no handle on a queue,
 * an action mode or a callback.
 */
package com.lorlador.android.activities;

import static com.lorlador.android.TestSupport.EMAIL;
import static com.lorlador.android.TestSupport.context;
import static com.lorlador.android.TestSupport.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.lorlador.android.R;
import com.lorlador.android.TestSupport;
import com.lorlador.android.api.VolleyRequestManager;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.stubserver.LorladorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class MyDriveTest {

    /**
     * A fresh stub server for each test, stopped in tearDown; its account's home directory is
     * where assertions check files.
     */
    private LorladorServer mServer;
    /**
     * Kept so tests can pause, resume or recreate the screen; after a recreate, mActivity must be
     * read again from it.
     */
    private ActivityController<FileStructureActivity> mController;
    private FileStructureActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        // Files go on the server before the activity is built, so the first listing already holds
        // them.
        put(mServer, "notes.txt", "hello");
        put(mServer, "Pictures/cat.jpg", "jpg");
        // put writes a file with content, so a folder with nothing in it is made directly in the
        // account's home directory.
        new File(home(), "Empty").mkdirs();
        TestSupport.signIn();
        com.lorlador.android.data.NewInfraLorladorDatabase db =
                com.lorlador.android.data.NewInfraLorladorDatabase.getInstance(context());
        // the tours were seen: My Drive opens on its own
        db.onBoardShownFor(EMAIL, true);
        db.v2TourShownFor(EMAIL, true);
        // setup() takes the activity through create, start and resume; sign-in and the tour flags
        // must already be set or another screen would come first.
        mController = Robolectric.buildActivity(FileStructureActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Clears singleton state so the next test does not see this test's database or queue.
        TestSupport.resetSingletons();
    }

    private File home() {
        return mServer.account(EMAIL).home;
    }

    private ListView list() {
        return (ListView) mActivity.findViewById(R.id.file_list);
    }

    /**
     * Each adapter item is a Cursor positioned on its row, turned into metadata to read the name;
     * the list keeps adapter order, so comparisons against it depend on order.
     */
    private List<String> shown() {
        List<String> names = new ArrayList<String>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.database.Cursor c = (android.database.Cursor) list.getAdapter().getItem(i);
            names.add(NewInfraFileMetaData.getMetaFromCursor(c).mName);
        }
        return names;
    }

    private void waitForList(List<String> names) throws Exception {
        // List.equals needs the same names in the same order, so an extra, missing or misplaced
        // entry keeps it waiting until waitFor gives up.
        TestSupport.waitFor(() -> list() != null && list().getAdapter() != null
                && names.equals(shown()));
    }

    /** The requests the app queues from now on, each dropped once its answer is written. */
    private Set<Object> requestsUnderway() throws Exception {
        // The queue sits in a private static field, read by reflection and with get(null) because
        // it is static.
        Field queue = VolleyRequestManager.class.getDeclaredField("sRequestQueue");
        queue.setAccessible(true);
        // A concurrent set, because the listener is called from Volley's dispatcher threads while
        // the test thread polls isEmpty.
        Set<Object> underway = ConcurrentHashMap.newKeySet();
        ((RequestQueue) queue.get(null)).addRequestEventListener((request, event) -> {
            // Only requests queued after the listener is added are tracked; a request enters at
            // REQUEST_QUEUED and leaves when its network dispatch finishes.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                underway.add(request);
            } else if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) {
                underway.remove(request);
            }
        });
        return underway;
    }

    /**
     * Clicks the first row with the given name by building a row view for that position and
     * passing its position and id to performItemClick, which reaches the list's item-click
     * listener; fails with AssertionError if no row matches.
     */
    private void click(String name) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(shown().get(i))) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void browsingListsFoldersOpensThemGoesUpAndShowsAnEmptyFolder() throws Exception {
        // Default root order: Empty, Pictures, notes.txt.
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        click("Pictures");
        // Runs the work the click posted to the main looper, so the folder actually opens before
        // the list is polled.
        shadowOf(Looper.getMainLooper()).idle();
        waitForList(List.of("cat.jpg"));
        // The header shows the path of the opened folder.
        assertEquals("/Pictures", ((TextView) mActivity.findViewById(R.id.file_level_name)).getText().toString());

        mActivity.onBackPressed();
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        click("Empty");
        shadowOf(Looper.getMainLooper()).idle();
        // Passes only once the empty view is showing and its text is no longer the loading
        // message, so the loading placeholder alone does not count as an empty folder.
        TestSupport.waitFor(() -> mActivity.findViewById(R.id.empty_list_empty_view).getVisibility() == View.VISIBLE
                && !((TextView) mActivity.findViewById(R.id.file_list_empty_view)).getText().toString()
                        .equals(mActivity.getString(R.string.folder_loading_message)));
    }

    @Test
    public void aTappedFileOpensInTheViewerOfItsType() throws Exception {
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        click("Pictures");
        shadowOf(Looper.getMainLooper()).idle();
        waitForList(List.of("cat.jpg"));
        click("cat.jpg");
        // The tap on the picture is expected to have started the photo viewer, with the action
        // checked by its literal value.
        Intent viewer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("com.lorlador.android.activities.ACTION_VIEW_PHOTOS_IN_FOLDER", viewer.getAction());
    }

    private com.afollestad.materialdialogs.MaterialDialog latestDialog() {
        // Whichever dialog was shown last, cast to MaterialDialog; a different kind of dialog
        // would throw ClassCastException here.
        return (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private void pressPositive() {
        latestDialog().getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        // Idling lets the button's callback and any dismissal run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sortingAndRefreshingReorderAndRereadTheFolder() throws Exception {
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        // The fragment is fetched from its container so sorting and refreshing can be called
        // directly instead of through menus.
        com.lorlador.android.fragments.FileStructureFragment fragment =
                (com.lorlador.android.fragments.FileStructureFragment) mActivity.getSupportFragmentManager()
                        .findFragmentById(R.id.general_fragment_container);
        fragment.sortListBy(1);
        // Sort mode 1 puts Pictures ahead of Empty while notes.txt stays last, so the list must
        // change from the default order.
        waitForList(List.of("Pictures", "Empty", "notes.txt"));
        // Added after the listing was read, so only the refresh below can bring it into the list.
        put(mServer, "added.txt", "new");
        fragment.onRefresh();
        // laid out again while refreshing, the list keeps the add button hidden until the end
        list().requestLayout();
        // A fixed 480 by 800 measure and layout force the layout pass to happen now, while the
        // refresh is still running.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
        assertEquals(View.GONE, mActivity.findViewById(R.id.fabMenu).getVisibility());
        // Under mode 1 the new file comes last, after notes.txt.
        waitForList(List.of("Pictures", "Empty", "notes.txt", "added.txt"));
        fragment.sortListBy(3); // largest first
        // Under mode 3 Empty moves back ahead of Pictures.
        waitForList(List.of("Empty", "Pictures", "notes.txt", "added.txt"));
    }

    @Test
    public void aNewFolderIsListedAndAnEmptyNameIsRefused() throws Exception {
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        mActivity.findViewById(R.id.new_folder_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK with the name field still empty must leave the dialog open.
        pressPositive();
        assertTrue(latestDialog().isShowing());
        ((android.widget.EditText) latestDialog().findViewById(R.id.create_folder_name)).setText("Work");
        pressPositive();
        assertFalse(latestDialog().isShowing());
        // Work appears between Pictures and notes.txt in the default order, and the directory
        // exists on the server.
        waitForList(List.of("Empty", "Pictures", "Work", "notes.txt"));
        assertTrue(new File(home(), "Work").isDirectory());
    }

    /**
     * Returns the metadata of the named entry as read from its cursor now, to hand to dialogs that
     * take NewInfraFileMetaData; fails if the name is not listed.
     */
    private NewInfraFileMetaData listed(String name) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NewInfraFileMetaData meta = NewInfraFileMetaData.getMetaFromCursor(
                    (android.database.Cursor) list.getAdapter().getItem(i));
            if (name.equals(meta.mName)) {
                return meta;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void renameRefusesAnUnchangedNameThenRenamesOnTheServerAndInTheList() throws Exception {
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        // The dialog is shown directly with the file's metadata instead of going through a menu.
        com.lorlador.android.fragments.dialogs.RenameDialogFragment.newInstance(listed("notes.txt"))
                .show(mActivity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK on the prefilled, unchanged name must keep the dialog open.
        pressPositive();
        assertTrue(latestDialog().isShowing());
        ((android.widget.EditText) latestDialog().findViewById(R.id.rename_name)).setText("todo");
        pressPositive();
        waitForList(List.of("Empty", "Pictures", "todo.txt"));
        assertTrue(new File(home(), "todo.txt").isFile());
    }

    @Test
    public void moveTakesTheFileIntoTheFolderPickedWhereNoFileActionIsOffered() throws Exception {
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        ArrayList<NewInfraFileMetaData> files = new ArrayList<NewInfraFileMetaData>();
        files.add(listed("notes.txt"));
        // Builds the intent My Drive would send to the picker: the move action and the files to
        // move in the list extra.
        Intent pick = new Intent(mActivity, FileChooseDestinationActivity.class)
                .setAction("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION")
                .putExtra("files_to_be_moved", files);
        FileChooseDestinationActivity picker = Robolectric.buildActivity(FileChooseDestinationActivity.class, pick)
                .setup().get();
        ListView pickerList = (ListView) picker.findViewById(R.id.file_list);
        // The picker lists the three root entries before anything is picked.
        TestSupport.waitFor(() -> pickerList.getAdapter() != null && pickerList.getAdapter().getCount() == 3);
        // No choice mode, so rows in the picker cannot be selected for file actions.
        assertEquals(android.widget.AbsListView.CHOICE_MODE_NONE, pickerList.getChoiceMode());
        // Position 1 in the root order is Pictures, the destination the later assertions expect.
        pickerList.performItemClick(pickerList.getAdapter().getView(1, null, pickerList), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.file_upload_upload_button).performClick();
        // The picker's result code is checked by its literal value.
        assertEquals(3007, shadowOf(picker).getResultCode());

        // Hands the picker's result to My Drive as if the picker had returned to it.
        mActivity.onActivityResult(8001, 3007, shadowOf(picker).getResultIntent());
        // My Drive's refresh on resume is read and written before the move starts, at the next
        // turn of the main looper: a listing read before the move and written after it would put
        // the file back at the root until the next refresh
        Set<Object> underway = requestsUnderway();
        mController.pause().resume();
        // Waits up to 20 seconds, polling every 10 ms, until every tracked request has finished
        // its network dispatch.
        long deadline = System.currentTimeMillis() + 20000;
        while (!underway.isEmpty()) {
            assertTrue("Timed out waiting", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        TestSupport.waitFor(() -> new File(home(), "Pictures/notes.txt").isFile());
        // The moved file is gone from the root and sits inside Pictures on the server.
        waitForList(List.of("Empty", "Pictures"));
    }

    @Test
    public void deleteRemovesTheItemFromTheServerAndTheList() throws Exception {
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        // One confirmation covers both a folder with content and a file.
        com.lorlador.android.fragments.dialogs.DeleteConfirmationFragment
                .newInstance(listed("Pictures"), listed("notes.txt"))
                .show(mActivity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        pressPositive();
        waitForList(List.of("Empty"));
        assertFalse(new File(home(), "Pictures").exists());
        assertFalse(new File(home(), "notes.txt").exists());
    }

    @Test
    public void aShareLinkGoesToASendChooser() throws Exception {
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        com.lorlador.android.fragments.dialogs.GenerateShareLinkFragment.newInstance(listed("notes.txt"))
                .show(mActivity.getSupportFragmentManager(), null);
        // The link comes from the server, so the test waits until something has been started on
        // the application.
        TestSupport.waitFor(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .peekNextStartedActivity() != null);
        Intent chooser = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser carries the send intent under EXTRA_INTENT, with the link as its text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link.startsWith(mServer.baseUrl() + "/v2/shares/"));
        // Fetches the link itself to check that the server's page for it names the shared file.
        java.net.HttpURLConnection shared = (java.net.HttpURLConnection) new java.net.URL(link).openConnection();
        assertTrue(new String(shared.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("notes.txt"));
    }

    /**
     * Only rows currently attached as children are searched, using the metadata each row holds as
     * its tag, so the list must already be laid out; fails if the name is not on screen.
     */
    private View row(String name) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            NewInfraFileMetaData meta = (NewInfraFileMetaData) list.getChildAt(i).getTag();
            if (meta != null && name.equals(meta.mName)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " is not on screen");
    }

    @Test
    public void theQuickActionOfARowReachesItsJob() throws Exception {
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        // Idling lets the list lay out its rows so row() can find them.
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.ToggleButton) row("notes.txt").findViewById(R.id.list_file_structure_item_quickaction))
                .setChecked(true);
        TestSupport.waitFor(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow() != null);
        // The popup's track holds one child per action, each with a title and an icon.
        android.view.ViewGroup track = (android.view.ViewGroup) shadowOf(org.robolectric.RuntimeEnvironment
                .getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.quick_actions_tracks);
        List<String> titles = new ArrayList<String>();
        View rename = null;
        for (int i = 0; i < track.getChildCount(); i++) {
            String title = ((TextView) track.getChildAt(i).findViewById(R.id.tv_title)).getText().toString();
            titles.add(title);
            if (title.equals(mActivity.getString(R.string.context_menu_rename))) {
                rename = track.getChildAt(i).findViewById(R.id.iv_icon);
            }
        }
        // A file offers exactly these six actions, in this order.
        assertEquals(List.of("Share", "Favorite", "Move", "Delete", "Rename", "Export"), titles);
        // The click goes to the action's icon view.
        rename.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(latestDialog().isShowing());
        // The rename dialog's title is formatted with the file's name.
        assertEquals(mActivity.getString(R.string.rename_dialog_title, "notes.txt"),
                latestDialog().getTitleView().getText().toString());
    }

    @Test
    public void aMultipleSelectionOffersItsActionsAndMoveOpensThePicker() throws Exception {
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list();
        // Checking position 2, notes.txt, starts the multiple-choice action mode.
        list.setItemChecked(2, true);
        shadowOf(Looper.getMainLooper()).idle();
        // mActionMode is private in BaseListFragment, so it is read by reflection from the
        // fragment in the container.
        java.lang.reflect.Field modeField = com.lorlador.android.fragments.BaseListFragment.class
                .getDeclaredField("mActionMode");
        modeField.setAccessible(true);
        android.view.ActionMode mode = (android.view.ActionMode) modeField.get(mActivity
                .getSupportFragmentManager().findFragmentById(R.id.general_fragment_container));
        android.view.Menu menu = mode.getMenu();
        assertTrue(menu.findItem(R.id.context_menu_favorite).isVisible());
        assertTrue(menu.findItem(R.id.context_menu_rename).isVisible());
        assertTrue(menu.findItem(R.id.context_menu_move).isVisible());
        // With the Empty folder added, two items are selected, and rename and favorite hide.
        list.setItemChecked(0, true);
        assertFalse(menu.findItem(R.id.context_menu_rename).isVisible());
        assertFalse(menu.findItem(R.id.context_menu_favorite).isVisible());

        // The list's multiple-choice callback is private, so it is read by reflection and called
        // as if Move were tapped.
        java.lang.reflect.Field callback = android.widget.AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        callback.setAccessible(true);
        ((android.view.ActionMode.Callback) callback.get(list)).onActionItemClicked(mode,
                menu.findItem(R.id.context_menu_move));
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(FileChooseDestinationActivity.class.getName(), picker.getComponent().getClassName());
        // Both selected items are handed to the picker.
        assertEquals(2, picker.getParcelableArrayListExtra("files_to_be_moved").size());

        // a selection made after the screen was recreated with a folder selected is counted afresh
        list.setItemChecked(0, true);
        mController.recreate();
        // The recreated screen is a new activity, so mActivity and with it list() must point at
        // it.
        mActivity = mController.get();
        waitForList(List.of("Empty", "Pictures", "notes.txt"));
        list().setItemChecked(0, false);
        list().setItemChecked(2, true);
        mode = (android.view.ActionMode) modeField.get(mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.general_fragment_container));
        // With only notes.txt selected, rename shows again.
        assertTrue(mode.getMenu().findItem(R.id.context_menu_rename).isVisible());

        // the selected file, gone from the server, leaves the list at the next refresh
        new File(home(), "notes.txt").delete();
        ((com.lorlador.android.fragments.FileStructureFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.general_fragment_container)).onRefresh();
        // Only the two folders remain after the refresh.
        waitForList(List.of("Empty", "Pictures"));
    }

    @Test
    public void theDrawerOpensEachSectionAndMarksTheCurrentOne() throws Exception {
        ListView drawer = (ListView) mActivity.findViewById(R.id.drawer_list);
        // Position 0, My Drive, is marked as the current section from the start.
        assertTrue(drawer.isItemChecked(0));
        // Ordered as the drawer's positions; index 0 is the current screen, so the loop starts at
        // 1.
        Class<?>[] sections = { FileStructureActivity.class, PhotoAlbumsBrowserActivity.class,
                MusicBrowserActivity.class, VideosBrowserActivity.class, DocumentBrowserActivity.class,
                SettingsActivity.class };
        for (int i = 1; i < sections.length; i++) {
            // Each tap starts the activity of that position's section.
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            assertEquals(sections[i].getName(), shadowOf(mActivity).getNextStartedActivity()
                    .getComponent().getClassName());
        }
        // The drawer also holds the uploads entry.
        assertTrue(mActivity.findViewById(R.id.drawer_file_activity).findViewById(R.id.uploads) != null);
    }

    @Test
    public void theAnalyticsIdsAreFetchedAtStart() throws Exception {
        com.lorlador.android.ApplicationPreferences prefs = new com.lorlador.android.ApplicationPreferences(context());
        // The ids are fetched asynchronously at start, so the test waits until one is stored.
        TestSupport.waitFor(() -> prefs.getsAnalyticsAccountId() != null);
        // The stored account id is the stub server's id for this account.
        assertEquals(mServer.account(EMAIL).accountId, prefs.getsAnalyticsAccountId());
        assertEquals("lorlador", prefs.getAnalyticsPartnerId());
    }
}
