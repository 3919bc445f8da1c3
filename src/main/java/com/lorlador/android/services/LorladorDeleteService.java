package com.lorlador.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.data.NewInfraLorladorDatabase;
import com.lorlador.android.utils.DownloadUtil;

import java.io.File;

/**
 * Deletes the local copies of the files that are no longer favorites (finished or partial), and
 * forgets them.
 */
public class LorladorDeleteService extends IntentService {

    public LorladorDeleteService() {
        super(LorladorDeleteService.class.getSimpleName());
    }

    public static void startDeleteService(Context context) {
        context.startService(new Intent(context, LorladorDeleteService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NewInfraLorladorDatabase db = NewInfraLorladorDatabase.getInstance(this);
        Cursor c = db.getRemovedDownloads();
        try {
            while (c.moveToNext()) {
                NewInfraFileMetaData meta = NewInfraFileMetaData.getMetaFromCursor(c);
                int type = c.getInt(c.getColumnIndexOrThrow("download_type"));
                if (type == NewInfraLorladorDatabase.DOWNLOAD_TYPE_FAVORITE) {
                    if (meta.mDownloadComplete && meta.mLocalPath != null) {
                        new File(meta.mLocalPath).delete();
                    } else if (!meta.mDownloadComplete) {
                        new File(DownloadUtil.getLocalFileName(this, meta).getPath() + ".tmp").delete();
                    }
                }
                db.deleteDownloadRecord(c.getLong(c.getColumnIndexOrThrow("_id")));
            }
        } finally {
            c.close();
        }
    }
}
