/*
 * Plays one video in a VideoView with standard media controls. The source is the item's local file
 * if it exists, otherwise the server URL built for the item.
 */
package com.lorlador.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.utils.TurnkeyConfig;

import java.io.File;

/**
 * Plays a video of the drive ("file_metadata"): its local copy when it has one, else streamed
 * from the server. With "shouldStart" false it waits for the user to press play.
 */
public class LorladorVideoPlayerActivity extends BaseLorladorUpFinishActivity {

    private VideoView mVideoView;

    @Override
    protected void setupTheme() {
        setTheme(TurnkeyConfig.getTitleTheme(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewInfraFileMetaData video = getIntent().getParcelableExtra("file_metadata");
        mVideoView = new VideoView(this);
        setContentView(mVideoView);
        mVideoView.setMediaController(new MediaController(this));
        // A local path counts only if a regular file is still there. Otherwise the stream URL from
        // NewInfraLorladorApi is used.
        if (video.mLocalPath != null && new File(video.mLocalPath).isFile()) {
            mVideoView.setVideoURI(Uri.fromFile(new File(video.mLocalPath)));
        } else {
            mVideoView.setVideoURI(Uri.parse(NewInfraLorladorApi.getInstance(this).fileUrlBuilderUtil(video)));
        }
        // Playback starts on its own when the extra is absent.
        if (getIntent().getBooleanExtra("shouldStart", true)) {
            mVideoView.start();
        }
        mActionBar.setTitle(video.mName);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback pauses whenever the screen leaves the foreground.
        mVideoView.pause();
    }

    @Override
    public void onDestroy() {
        // Playback is released before the activity tears down its views.
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
