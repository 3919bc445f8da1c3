/*
 * Asks whether to resume pending downloads, exports and uploads, with the three counts passed in
 * through the arguments. onCreateDialog reads the thread counts of the upload manager, camera
 * uploader and downloader singletons to choose the message and what the neutral button opens. The
 * choice is a combined text, exports, downloads or uploads. The positive button restarts downloads
 * and uploads from the counts alone, whatever message was chosen, and the negative button only
 * closes the dialog.
 */
package com.lorlador.android.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lorlador.android.R;
import com.lorlador.android.activities.DownloadsActivity;
import com.lorlador.android.activities.ExportsActivity;
import com.lorlador.android.activities.UploadsActivity;
import com.lorlador.android.services.LorladorCameraUploader;
import com.lorlador.android.services.LorladorDownloader;
import com.lorlador.android.services.UploadManager;
import com.lorlador.android.utils.DownloadUtil;
import com.lorlador.android.utils.UploadUtility;
import com.flurry.android.FlurryAgent;

public class ResumeToDownloadDialog extends DialogFragment {
    private final static String TAG = ResumeToDownloadDialog.class
            .getSimpleName();

    public static ResumeToDownloadDialog newInstance(int nFilesDownload,
            int nFileUpload, int nFilesExport) {
        Bundle args = new Bundle();
        args.putInt("number_files_need_to_be_downloaded",
                nFilesDownload);
        args.putInt("number_files_need_to_be_uploaded",
                nFileUpload);
        args.putInt("number_files_need_to_be_exported",
                nFilesExport);
        ResumeToDownloadDialog fragment = new ResumeToDownloadDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getInt returns 0 for a missing key, and every branch below treats 0 as nothing pending.
        final Bundle args = getArguments();
        final int nNeedToDownload = args
                .getInt("number_files_need_to_be_downloaded");
        final int nNeedToUpload = args
                .getInt("number_files_need_to_be_uploaded");
        final int nNeedToExport = args
                .getInt("number_files_need_to_be_exported");
        // Exports count as downloads when choosing the branch. The positive button likewise
        // resumes both through DownloadUtil.startDownload.
        final int totalDownloads = nNeedToDownload + nNeedToExport;
        String msg = "";
        int uploadthread = 0;
        int camerauploadthread = 0;
        int downloadthreads = 0;

        final UploadManager uploader = UploadManager.getInstance();
        final LorladorCameraUploader cameraUploader = LorladorCameraUploader
                .getInstance();
        final LorladorDownloader downloader = LorladorDownloader.getInstance();

        // A null singleton counts as zero running threads, so that kind of work looks idle.
        if (uploader != null) {
            uploadthread = uploader.getUploadThreadsCount();
        }

        if (cameraUploader != null) {
            camerauploadthread = cameraUploader.getUploadThreadsCount();
        }

        if (downloader != null) {
            downloadthreads = downloader.getDownloadThreadsCount();
        }

        // The combined message appears only when downloads and uploads are both pending and
        // neither has a running thread; camera and regular upload threads count together. For
        // example, 3 downloads, 2 uploads and no threads give this branch.
        if (nNeedToDownload > 0 && downloadthreads <= 0 && nNeedToUpload > 0 
                && (uploadthread + camerauploadthread) <= 0) {
            msg = String.format(
                    getString(R.string.dialog_resume_to_download_n_upload),
                    nNeedToDownload, nNeedToUpload);
        } else if (totalDownloads != 0 && downloadthreads <= 0) {
            // With both exports and downloads pending, the message shows only the export count and
            // the button opens exports. For example, 3 downloads, 0 uploads, 2 exports and no
            // threads reach here with a total of 5 and show 2.
            if (nNeedToExport > 0) {
                msg = String.format(
                        getString(R.string.dialog_resume_to_download),
                        nNeedToExport);

                // getActivity() is called at click time, so it refers to whatever activity the
                // retained fragment is attached to then.
                builder.setNeutralButton(R.string.dialog_resume_to_download_view,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent action = new Intent(
                                                getActivity(),
                                                ExportsActivity.class);
                                        getActivity().startActivity(action);
                                    }
                                });
            } else {
                // Reached only when the export count is zero, so the count shown is the download
                // count.
                msg = String.format(
                        getString(R.string.dialog_resume_to_download),
                        nNeedToDownload);
                builder.setNeutralButton(R.string.dialog_resume_to_download_view,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                Intent action = new Intent(getActivity(),
                                        DownloadsActivity.class);
                                FlurryAgent.logEvent("home_viewFavorites");
                                getActivity().startActivity(action);
                            }
                        });
            }
        } else {
            // Also the fallback when downloads are pending but a download thread is running, or
            // when every count is zero. The message then shows the upload count, which may be 0.
            msg = String.format(getString(R.string.dialog_resume_to_upload),
                    nNeedToUpload);
            builder.setNeutralButton(R.string.dialog_resume_to_download_view,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            dialog.dismiss();

                            // Switch to the uploads activity
                            Intent action = new Intent(getActivity(),
                                    UploadsActivity.class);
                            FlurryAgent.logEvent("home_viewUploads");
                            getActivity().startActivity(action);
                        }
                    });
        }

        builder.setMessage(msg);

        builder.setPositiveButton(R.string.dialog_resume_to_download_resume,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With 3 downloads and 2 uploads but a download thread running, the
                        // message names only uploads, yet both resume calls below run.
                        if (nNeedToDownload > 0 || nNeedToExport > 0) {
                            // Resume to download
                            DownloadUtil
                                    .startDownload(ResumeToDownloadDialog.this
                                            .getActivity());
                        }

                        if (nNeedToUpload > 0) {
                            // Resume uploading

                            UploadUtility.startUploads(ResumeToDownloadDialog.this
                                    .getActivity(), -1, true);

                        }
                        // AlertDialog buttons also close the dialog on their own after the
                        // listener returns.
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.dialog_resume_to_download_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();

    }

    @Override
    public void onDestroyView() {
        // Without a dismiss message, the dialog closing on rotation does not remove this retained
        // fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
