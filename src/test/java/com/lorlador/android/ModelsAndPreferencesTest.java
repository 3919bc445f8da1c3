package com.lorlador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorlador.android.api.datamodels.Album;
import com.lorlador.android.api.datamodels.NewInfraFileMetaData;
import com.lorlador.android.datamodels.FileToUpload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelsAndPreferencesTest {

    @Test
    public void preferencesSurviveANewInstance() {
        ApplicationPreferences prefs = new ApplicationPreferences(RuntimeEnvironment.getApplication());
        prefs.setAccessToken("token");
        prefs.setPasscodeLock("1234");
        prefs.setUploadSinceTime(-1);

        ApplicationPreferences again = new ApplicationPreferences(RuntimeEnvironment.getApplication());
        assertEquals("token", again.getAccessToken());
        assertTrue(again.isUsingPasscodeLock());
        assertEquals(-1L, again.getUploadSinceTime());
    }

    @Test
    public void modelsSurviveAParcelAsTheirOwnType() {
        Album album = new Album();
        album.mId = "al";
        album.mMetaTag = "photo";
        album.mAlbumType = 2;
        album.mCount = 3;
        NewInfraFileMetaData file = new NewInfraFileMetaData();
        file.mId = "f";
        file.mIsFavorite = true;
        Bundle bundle = new Bundle();
        bundle.putParcelableArray("file_metadatas", new NewInfraFileMetaData[] { album, file });
        FileToUpload upload = new FileToUpload();
        upload.mName = "a.jpg";
        upload.mSourcePath = "/sdcard/a.jpg";
        upload.mDestinationPath = "/f1";
        upload.mbCameraUpload = true;
        bundle.putParcelable("upload_filetoupload", upload);

        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        read.setClassLoader(Album.class.getClassLoader());
        parcel.recycle();

        Parcelable[] metas = read.getParcelableArray("file_metadatas");
        Album readAlbum = (Album) metas[0];
        assertEquals("photo", readAlbum.mMetaTag);
        assertEquals(2, readAlbum.mAlbumType);
        assertEquals(3, readAlbum.mCount);
        assertTrue(((NewInfraFileMetaData) metas[1]).mIsFavorite);
        assertTrue(((NewInfraFileMetaData) metas[1]).mIsUploaded);
        assertEquals(upload, read.getParcelable("upload_filetoupload"));
    }
}
