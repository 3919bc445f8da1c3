/*
 * Picks an icon resource for a file's metadata. The type field decides for folders and mirror
 * folders; otherwise the mime prefix decides, with the document icon as the fallback.
 */
package com.lorlador.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorlador.android.R;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;

/**
 * The icon of a drive item: by its type for folders, by its mime type for files.
 */
public class FileIconView extends ImageView {

    public FileIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFileMetaData(NewInfraFileMetaData meta) {
        // A missing mime becomes empty, so the prefix checks below never see null and end at the
        // document icon.
        String mime = meta.mMime == null ? "" : meta.mMime;
        int icon;
        // Type is checked before mime, so a mirror folder with an image mime still gets the mirror
        // folder icon. A file with mime image/png gets the image icon.
        if ("folder".equals(meta.mType)) {
            icon = R.drawable.ic_file_folder;
        } else if ("mirror_folder".equals(meta.mType)) {
            icon = R.drawable.ic_file_mirror_folder;
        } else if (mime.startsWith("image")) {
            icon = R.drawable.ic_file_image;
        } else if (mime.startsWith("audio")) {
            icon = R.drawable.ic_file_audio;
        } else if (mime.startsWith("video")) {
            icon = R.drawable.ic_file_video;
        } else {
            icon = R.drawable.ic_file_document;
        }
        setImageResource(icon);
    }
}
