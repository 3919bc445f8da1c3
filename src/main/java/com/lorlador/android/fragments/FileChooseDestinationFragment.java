/*
 * Lets the user pick a destination folder by browsing with the FileStructureFragment base class,
 * one fragment per folder level: a folder click pushes a new instance for that folder onto the
 * back stack. The bottom button acts on the current folder, mCurrentAbsolutePathId. With files
 * handed over for upload, it queues them there in the database and starts the upload service.
 * Otherwise it returns the folder to the caller as an activity result, together with the files to
 * move for a move. Folders being moved and mirrored folders cannot be entered, and the options
 * menu can create a folder.
 */
package com.lorlador.android.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.FileChooseDestinationActivity;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.fragments.dialogs.CreateFolderFragment;
import com.lorlador.android.services.UploadManager;

import java.util.ArrayList;

public class FileChooseDestinationFragment extends FileStructureFragment {
    
    public static final String FRAGMENT_TAG = FileChooseDestinationFragment.class.getSimpleName();
 
    private static final String TAG = FileChooseDestinationFragment.class.getSimpleName();
    
    private Button mCancel;
    private Button mUpload;
    
    private ArrayList<NewInfraFileMetaData> mFilesToMove;
    
    /**
     * The folder to show is passed as a parcelable argument under "parent_file_meta".
     */
    public static FileChooseDestinationFragment newInstance(NewInfraFileMetaData meta) {
        FileChooseDestinationFragment f = new FileChooseDestinationFragment();
        Bundle args = new Bundle();
        args.putParcelable("parent_file_meta", meta);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuickActionEnabled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_file_browser, container, false);
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both flags are assigned before super.onViewCreated, so any base-class code run from it
        // already sees this fragment's values.
        mHideMirroredFolder = true;
        mContextMenuEnabled = false;
        super.onViewCreated(view, savedInstanceState);
        // mFilesToMove stays null under any other host activity; onFolderClicked checks for that
        // before calling fileNeedsToBeMoved.
        if (getActivity() instanceof FileChooseDestinationActivity) {
            mFilesToMove = ((FileChooseDestinationActivity) getActivity()).getFilesToMove();
        }
    }
    
    @Override
    protected void setupViews(View view) {
        super.setupViews(view);
        mCancel = (Button) view.findViewById(R.id.file_upload_cancel_button);
        mCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        mUpload = (Button) view.findViewById(R.id.file_upload_upload_button);
        // Find the action of the intent that started this activity.
        final Intent intent = getActivity().getIntent();
        final String action = intent.getAction();
       
        // The label follows the intent action; any other action, or none, gets the generic upload
        // label.
        if ("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION".equals(action)) {
            mUpload.setText(R.string.upload_choose_location_here);
        } else if ("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION".equals(action)) {
            mUpload.setText(R.string.button_move_file);
        } else {
            mUpload.setText(R.string.upload_choose_location_upload_button);
        }
        mUpload.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                @SuppressWarnings("unchecked")
                ArrayList<Uri> filesForUpload = ((FileChooseDestinationActivity)getActivity()).getFilesToUpload();
                if (filesForUpload != null) {
                    queueFilesForUpload(filesForUpload);
                }
                else { // no files to upload: return the chosen destination
                    // Result code 3005 returns only the destination id; 3007 also returns the
                    // files to move. With any other action no result is set, and the activity
                    // finishes either way.
                    if (action != null) {
                        if (action.equals("com.lorlador.android.ACTION_UPLOAD_CHOOSE_DESTINATION")) {
                            Intent data = new Intent();
                            data.putExtra("destination_path",
                                    mCurrentAbsolutePathId);
                            ((FileChooseDestinationActivity) getActivity()).setResult(
                                    3005, data);
                        } else if (action.equals("com.lorlador.android.ACTION_MOVE_CHOOSE_DESTINATION")) {
                            Intent moveFiles = new Intent();
                            moveFiles.putExtra("destination_path",
                                    mCurrentAbsolutePathId);
                            moveFiles.putExtra("files_to_be_moved",
                                    mFilesToMove);
                            ((FileChooseDestinationActivity) getActivity()).setResult(
                                    3007, moveFiles);
                        }
                    }
                }
                
                getActivity().finish();
            }
        });

        setShowContextualMenu(false);
    }
    
    
    private void move() {
    }
    
    private void upload() {
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.file_upload_activity_menu, menu);
   }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
        
            case R.id.menu_create_folder:
                CreateFolderFragment createFolder = CreateFolderFragment.newInstance(getCurrentAbsolutePathId());
                // The create folder dialog gets the current folder id. commitAllowingStateLoss
                // lets the add go through even after the activity has saved its state.
                mFragmentManager.beginTransaction().add(createFolder, null).commitAllowingStateLoss();
                handled = true;
                break;   
            default:
                // Other items go to the base class, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem createFolder = menu.findItem(R.id.menu_create_folder);
        if (createFolder != null) {
            // Creating folders is disabled when getAccountOTL is true and enabled otherwise.
            if (this.mPrefs.getAccountOTL())
            {
                createFolder.setEnabled(false);
            }
            else
            {
                createFolder.setEnabled(true);
            }
        }
    }

    private void queueFilesForUpload(ArrayList<Uri> files) {

        String sourcePath = null;
        String fileName = null;

        for (Uri fileForUpload : files) {

            // nothing of the Uri before is kept for this one
            sourcePath = null;
            fileName = null;
            String scheme = fileForUpload.getScheme();

            if (scheme != null && scheme.equals(ContentResolver.SCHEME_FILE)) {

                sourcePath = fileForUpload.getPath();
                String[] segments = sourcePath.split("/");
                fileName = segments[segments.length - 1];
            } else if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                              
                // Only the first row is read, each column by its name: a provider may leave out
                // the file path.
                Cursor file = getActivity().getContentResolver().query(
                        fileForUpload,
                        new String[] { MediaStore.Files.FileColumns.DATA,
                                MediaStore.Files.FileColumns.DISPLAY_NAME }, null, null, null);

                if (file != null && !file.moveToFirst()) {
                    // the provider has no row for it: nothing to read
                    file.close();
                } else if (file != null) {

                    // getColumnIndex gives -1 when the provider does not return the DATA column.
                    // That case and a null value both end with the Uri's own string as sourcePath.
                    int data = file.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    sourcePath = data < 0 ? null : file.getString(data);

                    // Fall back to the URI when no file path is available
                    if (sourcePath == null) {
                        sourcePath = fileForUpload.toString();
                    }

                    fileName = file.getString(
                            file.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                    file.close();
                }
            }

            // A Uri with another scheme, a null cursor or an empty result leaves fileName null and
            // is skipped. A file is queued only when the name, the source and the current folder
            // id are all non-null.
            if (fileName != null) {
                ApplicationPreferences pref =  new ApplicationPreferences(getActivity());

                if ((fileName != null) && (sourcePath != null)
                        && (mCurrentAbsolutePathId != null)) {                   
                    
                    NewInfraLorladorDatabase db =
                            NewInfraLorladorDatabase.getInstance(getActivity());
                    // Each file is queued under the account email with both flags false. After the
                    // loop, the upload service is started once, whether or not anything was
                    // queued.
                    db.queueForUpload(fileName, sourcePath, mCurrentAbsolutePathId,
                            pref.getEmail(), false, false);
                }
            }
        }

        // Launch upload service to upload
        UploadManager.startUploadService(getActivity(), false);
    }
    
    @Override
    protected void onFileClicked(NewInfraFileMetaData file) {
    }

    @Override
    protected void onFolderClicked(NewInfraFileMetaData meta) {
        // A folder is entered only if it is not mirrored and, when files are being moved, is not
        // one of them.
        if ( !(mFilesToMove != null && fileNeedsToBeMoved(meta.mId)) && !meta.mIsMirrored) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            FileChooseDestinationFragment fragment = FileChooseDestinationFragment.newInstance(meta);
            // Each level replaces the container and goes on the back stack, so Back returns to the
            // parent folder's fragment.
            transaction.replace(R.id.general_fragment_container, fragment, FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
    
    /*
     * Returns whether the given id is among the files selected to be moved.
     */
    protected boolean fileNeedsToBeMoved(String id) {
        // This is a linear scan by mId that stops at the first match; mFilesToMove must be
        // non-null.
        boolean fileNeedsToBeMoved = false;
        int count = mFilesToMove.size();
        for (int i=0; i<count; i++) {
            if (mFilesToMove.get(i).mId.equals(id)) {
                fileNeedsToBeMoved = true;
                break;
            }
        }
        return fileNeedsToBeMoved;
    }

    @Override
    protected NormalFileAdapter getNewNormalFileAdapter(Context context, Cursor c,
            int flags) {
        // Lists in this picker use a NormalFileAdapter built with false as its last argument.
        return new NormalFileAdapter(context, c, flags, false);
    }
}
