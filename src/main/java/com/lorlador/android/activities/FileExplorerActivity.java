/*
 * Lists one folder of external storage at a time, starting at its root, and lets the user open
 * folders and check files. In folder-only mode the user picks the folder being shown. show fills
 * mEntries and the list adapter in the same order, so a list position indexes mEntries in the
 * click and upload handlers. The action button ends the screen through uploadChecked or
 * exportHere, and each of these sets a result and finishes.
 */
package com.lorlador.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.utils.TurnkeyConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses the device's storage to pick local files for upload, or a local folder to export into.
 * <ul>
 * <li>ACTION_SELECT_FILES_FOR_UPLOAD with "upload_destination": the picked files are queued for
 * upload into that folder of the drive;</li>
 * <li>ACTION_SELECT_FILES_FOR_UPLOAD or ACTION_UPLOAD_CHOOSE_DESTINATION without it: the picked
 * files' paths are returned ("files_to_be_uploaded", result 3004);</li>
 * <li>ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY: the items given ("file_metadata" or
 * "file_metadatas") are returned with the picked folder as their local path (result 3006).</li>
 * </ul>
 */
public class FileExplorerActivity extends BaseLorladorUpFinishActivity {

    public static final String ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY =
            "com.lorlador.android.ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY";

    /**
     * The folder currently shown. mEntries holds its visible entries in list order and is replaced
     * on each call to show.
     */
    private File mDirectory;
    private File[] mEntries;
    /**
     * Set once from the intent action. In this mode files are not listed, nothing can be checked,
     * and the button exports into the folder shown.
     */
    private boolean mFolderOnly;
    private TextView mPath;
    private ListView mList;

    @Override
    protected void setupTheme() {
        setTheme(TurnkeyConfig.getTitleTheme(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        mFolderOnly = ACTION_SELECT_DOWNLOAD_DEST_FOLDER_ONLY.equals(getIntent().getAction());
        mPath = (TextView) findViewById(R.id.file_explorer_path);
        mList = (ListView) findViewById(R.id.file_explorer_list);
        mList.setChoiceMode(mFolderOnly ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only folders react to a tap here. Tapping a file just toggles its check mark in
                // the multiple-choice list.
                File entry = mEntries[position];
                if (entry.isDirectory()) {
                    show(entry);
                }
            }
        });
        Button action = (Button) findViewById(R.id.file_explorer_action);
        action.setText(mFolderOnly ? R.string.file_explorer_export_here
                : R.string.upload_choose_location_upload_button);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFolderOnly) {
                    exportHere();
                } else {
                    uploadChecked();
                }
            }
        });
        mActionBar.setTitle(mFolderOnly ? R.string.action_bar_title_choose_export_folder
                : R.string.action_bar_title_choose_files);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File directory) {
        mDirectory = directory;
        mPath.setText(directory.getAbsolutePath());
        // listFiles returns null for a folder that cannot be read, which is then shown as empty.
        File[] entries = directory.listFiles();
        ArrayList<File> shown = new ArrayList<File>();
        if (entries != null) {
            for (File entry : entries) {
                // Hidden entries are never listed, and files are left out in folder-only mode.
                if (!entry.isHidden() && (entry.isDirectory() || !mFolderOnly)) {
                    shown.add(entry);
                }
            }
        }
        mEntries = shown.toArray(new File[shown.size()]);
        // Folders come before files, and each group is ordered by name ignoring case. For example,
        // "b.txt", "Music", "a.jpg" and "docs" become docs, Music, a.jpg, b.txt.
        Arrays.sort(mEntries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        String[] names = new String[mEntries.length];
        for (int i = 0; i < names.length; i++) {
            // Folders get a trailing slash so they can be told apart from files in the text-only
            // rows.
            names[i] = mEntries[i].isDirectory() ? mEntries[i].getName() + "/" : mEntries[i].getName();
        }
        // Checks are kept by position, so they are cleared before the new rows replace the old
        // ones.
        mList.clearChoices();
        mList.setAdapter(new ArrayAdapter<String>(this, mFolderOnly
                ? android.R.layout.simple_list_item_1
                : android.R.layout.simple_list_item_multiple_choice, names));
    }

    @Override
    public void onBackPressed() {
        File parent = mDirectory.getParentFile();
        // Back goes up one folder until it reaches the storage root or a folder with no parent;
        // from there it leaves the screen.
        if (parent != null && !mDirectory.equals(Environment.getExternalStorageDirectory())) {
            show(parent);
        } else {
            super.onBackPressed();
        }
    }

    private void uploadChecked() {
        ArrayList<String> files = new ArrayList<String>();
        // The array can hold positions whose check was cleared, with the value false, so both the
        // value and isFile are tested. Checked folders are skipped.
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            File entry = mEntries[checked.keyAt(i)];
            if (checked.valueAt(i) && entry.isFile()) {
                files.add(entry.getAbsolutePath());
            }
        }
        String destination = getIntent().getStringExtra("upload_destination");
        // Files are queued only when the caller named a drive folder and something was picked. The
        // upload service is started once, after every file is queued.
        if (destination != null && !files.isEmpty()) {
            NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
            String email = new ApplicationPreferences(this).getEmail();
            for (String path : files) {
                db.queueForUpload(new File(path).getName(), path, destination, email, false, false);
            }
            UploadManager.startUploadService(this, false);
        }
        // The paths are returned with result 3004 in every case, including when they were already
        // queued here or the list is empty.
        Intent result = new Intent();
        result.putStringArrayListExtra("files_to_be_uploaded", files);
        setResult(3004, result);
        finish();
    }

    private void exportHere() {
        Intent intent = getIntent();
        Intent result = new Intent();
        // Every item given gets the shown folder as its local path. An array in "file_metadatas"
        // takes precedence over a single "file_metadata".
        String folder = mDirectory.getAbsolutePath();
        Parcelable[] many = intent.getParcelableArrayExtra("file_metadatas");
        if (many != null) {
            for (Parcelable p : many) {
                ((NewInfraFileMetaData) p).mLocalPath = folder;
            }
            result.putExtra("file_metadatas", many);
        } else {
            NewInfraFileMetaData one = intent.getParcelableExtra("file_metadata");
            one.mLocalPath = folder;
            result.putExtra("file_metadata", one);
        }
        setResult(3006, result);
        finish();
    }
}
