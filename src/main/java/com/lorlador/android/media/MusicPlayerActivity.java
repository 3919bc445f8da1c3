/*
 * onCreate and onNewIntent both pass the intent to start, which rebuilds mPlaylist from a database
 * cursor, picks the starting index and calls play. play wraps the index around the list, releases
 * any old MediaPlayer and prepares a new one asynchronously. onPrepared starts playback and sets
 * mPrepared, and onCompletion moves on to the next track, so the last track is followed by the
 * first. The play button acts only after preparation, and release clears mPrepared whenever the
 * player is dropped.
 */
package com.lorlador.android.media;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorlador.android.ApplicationPreferences;
import com.lorlador.android.R;
import com.lorlador.android.activities.BaseLorladorUpFinishActivity;
import com.lorlador.android.api.NewInfraLorladorApi;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.LorladorUtil;
import com.lorlador.android.utils.TurnkeyConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays music of the drive with the platform MediaPlayer, from the local copy of a track when
 * there is one, else streamed from the server. The playlist is, by action: every track in the
 * music list's order (ACTION_PLAY_MUSIC_TRACK, starting at "extra_track_index", or shuffled with
 * "extra_file_shuffle"), the tracks of the folder of "extra_file" (ACTION_PLAY_MUSIC_IN_FOLDER) or
 * the favorite tracks (ACTION_PLAY_MUSIC_IN_FAVORITES).
 */
public class MusicPlayerActivity extends BaseLorladorUpFinishActivity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static final String ACTION_PLAY_MUSIC_TRACK =
            "com.lorlador.android.activities.ACTION_PLAY_MUSIC_TRACK";
    public static final String ACTION_PLAY_MUSIC_IN_FOLDER =
            "com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FOLDER";
    public static final String ACTION_PLAY_MUSIC_IN_FAVORITES =
            "com.lorlador.android.activities.ACTION_PLAY_MUSIC_IN_FAVORITES";

    /**
     * Rebuilt by each call to start; mCurrent indexes into it.
     */
    private final List<NewInfraFileMetaData> mPlaylist = new ArrayList<NewInfraFileMetaData>();
    private int mCurrent;
    private MediaPlayer mPlayer;
    /**
     * True from onPrepared until the next release; togglePlay ignores taps while it is false.
     */
    private boolean mPrepared;
    private TextView mTitle;
    private Button mPlay;

    @Override
    protected void setupTheme() {
        setTheme(TurnkeyConfig.getTitleTheme(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        // The hardware volume keys control music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mTitle = (TextView) findViewById(R.id.music_player_title);
        mPlay = (Button) findViewById(R.id.music_player_play);
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        findViewById(R.id.music_player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(mCurrent + 1);
            }
        });
        findViewById(R.id.music_player_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(mCurrent - 1);
            }
        });
        mActionBar.setTitle(R.string.action_bar_title_music);
        start(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent returns the latest request.
        setIntent(intent);
        start(intent);
    }

    private void start(Intent intent) {
        NewInfraFileMetaData file = intent.getParcelableExtra("extra_file");
        // Cleared first so a new intent replaces the old list instead of appending to it.
        mPlaylist.clear();
        String action = intent.getAction();
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
        // One sort preference orders all three queries.
        int sort = new ApplicationPreferences(this).getMusicSortType();
        Cursor c;
        if (ACTION_PLAY_MUSIC_IN_FOLDER.equals(action)) {
            c = db.getItemsInPathAsCursor(file.mParent, null, sort);
        } else if (ACTION_PLAY_MUSIC_IN_FAVORITES.equals(action)) {
            c = db.getFileFromFavorites("%audio%", null, sort);
        } else {
            c = db.getMusic(null, sort);
        }
        try {
            while (c.moveToNext()) {
                NewInfraFileMetaData track = NewInfraFileMetaData.getMetaFromCursor(c);
                // Only uploaded rows with an audio MIME type are kept, whichever query ran; e.g. a
                // folder with a text file and two mp3 files yields two tracks.
                if (track.mIsUploaded && track.mMime != null && track.mMime.startsWith("audio")) {
                    mPlaylist.add(track);
                }
            }
        } finally {
            // The cursor is closed even when converting a row throws.
            c.close();
        }
        // -1 when the extra is absent.
        int index = intent.getIntExtra("extra_track_index", -1);
        // Shuffle overrides any given index and starts at the first track of the shuffled list.
        if (intent.getBooleanExtra("extra_file_shuffle", false)) {
            Collections.shuffle(mPlaylist);
            index = 0;
        } else if (file != null && (index < 0 || index >= mPlaylist.size()
                || !file.mId.equals(mPlaylist.get(index).mId))) {
            index = 0;
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (mPlaylist.get(i).mId.equals(file.mId)) {
                    index = i;
                }
            }
        }
        // Clamps the -1 of a missing index and missing file to 0.
        play(Math.max(index, 0));
    }

    private void play(int index) {
        if (mPlaylist.isEmpty()) {
            mTitle.setText(R.string.music_player_nothing_to_play);
            return;
        }
        // Wraps both ways: with 5 tracks, -1 gives (-1+5)%5 = 4 and 5 gives (5+5)%5 = 0.
        mCurrent = (index + mPlaylist.size()) % mPlaylist.size();
        NewInfraFileMetaData track = mPlaylist.get(mCurrent);
        mTitle.setText(LorladorUtil.cleanUpMusicName(track.mName));
        // The old player is released before a new one is made, so two never play at once.
        release();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        try {
            // The local copy is used only when the path names an existing regular file; otherwise
            // the API builds a stream URL.
            if (track.mLocalPath != null && new File(track.mLocalPath).isFile()) {
                mPlayer.setDataSource(track.mLocalPath);
            } else {
                mPlayer.setDataSource(NewInfraLorladorApi.getInstance(this).fileUrlBuilderUtil(track));
            }
            // Asynchronous, so a slow stream does not block the UI thread; playback begins in
            // onPrepared.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            // A failed setDataSource leaves the new player unprepared, so play taps do nothing
            // until another track is chosen.
            mTitle.setText(R.string.music_player_cannot_play);
        }
    }

    private void togglePlay() {
        // Taps before preparation or after release do nothing.
        if (mPlayer == null || !mPrepared) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlay.setText(R.string.music_player_play);
        } else {
            mPlayer.start();
            mPlay.setText(R.string.music_player_pause);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mp.start();
        mPlay.setText(R.string.music_player_pause);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances and wraps, so after the last track the first one plays again.
        play(mCurrent + 1);
    }

    private void release() {
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before super so playback stops with the activity.
        release();
        super.onDestroy();
    }
}
