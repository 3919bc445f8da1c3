package com.lorlador.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.fragments.FileChooseDestinationFragment;
import com.lorlador.android.utils.TurnkeyConfig;

import java.util.ArrayList;

/**
 * Picks a folder of the drive: to upload files shared from another app (SEND, SEND_MULTIPLE), as
 * the destination of an upload (ACTION_UPLOAD_CHOOSE_DESTINATION) or of a move
 * (ACTION_MOVE_CHOOSE_DESTINATION, with "files_to_be_moved").
 */
public class FileChooseDestinationActivity extends BaseLorladorUpFinishActivity {

    @Override
    protected void setupTheme() {
        setTheme(TurnkeyConfig.getTitleTheme(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_general_layout_with_drawer);
        ((DrawerLayout) findViewById(R.id.drawer_layout))
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (savedInstanceState == null) {
            mFragmentManager.beginTransaction().add(R.id.general_fragment_container,
                    FileChooseDestinationFragment.newInstance(null),
                    FileChooseDestinationFragment.FRAGMENT_TAG).commit();
        }
        mActionBar.setTitle(R.string.action_bar_title_choose_folder);
    }

    /** The files being moved; null unless moving. */
    public ArrayList<NewInfraFileMetaData> getFilesToMove() {
        return getIntent().getParcelableArrayListExtra("files_to_be_moved");
    }

    /** The files another app shared to be uploaded; null when nothing was shared. */
    public ArrayList<Uri> getFilesToUpload() {
        Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                ArrayList<Uri> files = new ArrayList<Uri>();
                files.add(stream);
                return files;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        return null;
    }

    /** Whether the folder is one of the files being moved, which it cannot be moved into. */
    public boolean isCurrentMetaFilesToMove(NewInfraFileMetaData meta) {
        ArrayList<NewInfraFileMetaData> files = getFilesToMove();
        if (files != null) {
            for (NewInfraFileMetaData file : files) {
                if (file.mId != null && file.mId.equals(meta.mId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
