/*
 * Counts the queued downloads of one type off the main thread. On the main thread it shows the
 * resume button only when that count is positive and no downloader thread runs.
 */
package com.lorlador.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.utils.DownloadUtil;

/**
 * Shows the resume button when downloads of that type wait while nothing downloads; the button
 * starts them again.
 */
public class GetDownloadCountTask extends AsyncTask<Void, Void, Integer> {

    private final Context mContext;
    /**
     * Passed as it is to the database count.
     */
    private final int mDownloadType;
    private final Button mResumeButton;

    public GetDownloadCountTask(Context context, int downloadType, Button resumeButton) {
        mContext = context.getApplicationContext();
        mDownloadType = downloadType;
        mResumeButton = resumeButton;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return NewInfraLorladorDatabase.getInstance(mContext).getFileToDownloadCount(mDownloadType);
    }

    @Override
    protected void onPostExecute(Integer pending) {
        LorladorDownloader downloader = LorladorDownloader.getInstance();
        // No running downloader instance counts as idle.
        boolean idle = downloader == null || downloader.getDownloadThreadsCount() == 0;
        // Example: 3 pending with one downloader thread gives GONE; 3 pending and no downloader
        // gives VISIBLE; 0 pending always gives GONE.
        mResumeButton.setVisibility(pending > 0 && idle ? View.VISIBLE : View.GONE);
        // Set even when the button is hidden; the click starts downloading without passing the
        // type and hides the button at once rather than waiting for a new count.
        mResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadUtil.startDownload(mContext);
                mResumeButton.setVisibility(View.GONE);
            }
        });
    }
}
