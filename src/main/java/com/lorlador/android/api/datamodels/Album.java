package com.lorlador.android.api.datamodels;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo album: the photos of one folder, with a cover photo and a count.
 */
public class Album extends NewInfraFileMetaData {

    public int mAlbumType;
    /** Path of ids of the cover photo, null when the album has none. */
    public String mAlbumCoverPath;
    public int mCount;

    public Album() {
    }

    private Album(Parcel in) {
        super(in);
        mAlbumType = in.readInt();
        mAlbumCoverPath = in.readString();
        mCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mAlbumType);
        dest.writeString(mAlbumCoverPath);
        dest.writeInt(mCount);
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public static void mapAlbumFromCursor(Cursor cursor, Album album) {
        mapMetaFromCursor(cursor, album);
        album.mAlbumCoverPath = string(cursor, "cover_path", album.mAlbumCoverPath);
        int count = cursor.getColumnIndex("count");
        if (count > -1) {
            album.mCount = cursor.getInt(count);
        }
    }
}
