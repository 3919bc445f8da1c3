package com.lorlador.android.exceptions;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;

/**
 * Thrown when the download thread is interrupted, which is how a download is cancelled.
 */
public class DownloadCancelledException extends Exception {

    private static final long serialVersionUID = -1652336907356468223L;

    private final NewInfraFileMetaData mMeta;

    public DownloadCancelledException(String message, NewInfraFileMetaData meta) {
        super(message);
        mMeta = meta;
    }

    public NewInfraFileMetaData getMeta() {
        return mMeta;
    }
}
