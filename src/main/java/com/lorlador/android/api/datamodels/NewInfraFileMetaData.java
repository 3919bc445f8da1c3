package com.lorlador.android.api.datamodels;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file or folder of the user's drive, as listed by the server and kept in the database. A row
 * that is still waiting to be uploaded has mIsUploaded false and its source in mLocalPath.
 */
public class NewInfraFileMetaData implements Parcelable {

    public String mId;
    public String mName;
    /** "file", "folder" or "mirror_folder". */
    public String mType;
    public String mMime;
    /** Size in bytes, as a decimal string. */
    public String mSize;
    /** The local copy, the export folder, or the source of a pending upload. */
    public String mLocalPath;
    /** Path of ids of the parent folder, "" for the root, for example "/a1/b2". */
    public String mAbsoluteParentPathId;
    /** Path of names of the parent folder, for example "/Photos/2015". */
    public String mAbsoluteParentPath;
    /** Id of the parent folder. */
    public String mParent;
    /** "/documents/", "/music/", "/photos/" or "/videos/" for meta-folder rows; "photo" for albums. */
    public String mMetaTag;
    public boolean mIsFavorite;
    public boolean mIsMirrored;
    public boolean mIsUploaded = true;
    public boolean mDownloadComplete;
    public boolean mCameraUpload;
    public boolean mNotEnoughSpaceToUpload;

    public NewInfraFileMetaData() {
    }

    protected NewInfraFileMetaData(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mType = in.readString();
        mMime = in.readString();
        mSize = in.readString();
        mLocalPath = in.readString();
        mAbsoluteParentPathId = in.readString();
        mAbsoluteParentPath = in.readString();
        mParent = in.readString();
        mMetaTag = in.readString();
        boolean[] flags = new boolean[6];
        in.readBooleanArray(flags);
        mIsFavorite = flags[0];
        mIsMirrored = flags[1];
        mIsUploaded = flags[2];
        mDownloadComplete = flags[3];
        mCameraUpload = flags[4];
        mNotEnoughSpaceToUpload = flags[5];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mType);
        dest.writeString(mMime);
        dest.writeString(mSize);
        dest.writeString(mLocalPath);
        dest.writeString(mAbsoluteParentPathId);
        dest.writeString(mAbsoluteParentPath);
        dest.writeString(mParent);
        dest.writeString(mMetaTag);
        dest.writeBooleanArray(new boolean[] { mIsFavorite, mIsMirrored, mIsUploaded,
                mDownloadComplete, mCameraUpload, mNotEnoughSpaceToUpload });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NewInfraFileMetaData> CREATOR =
            new Parcelable.Creator<NewInfraFileMetaData>() {
        @Override
        public NewInfraFileMetaData createFromParcel(Parcel in) {
            return new NewInfraFileMetaData(in);
        }

        @Override
        public NewInfraFileMetaData[] newArray(int size) {
            return new NewInfraFileMetaData[size];
        }
    };

    /**
     * Path of ids of this item, for example "/a1/b2/c3"; null when the item has no id.
     */
    public String getPath() {
        if (mId == null) {
            return null;
        }
        return (mAbsoluteParentPathId == null ? "" : mAbsoluteParentPathId) + "/" + mId;
    }

    public String getAbsolutePath() {
        return getPath();
    }

    public static NewInfraFileMetaData getMetaFromCursor(Cursor cursor) {
        NewInfraFileMetaData meta = new NewInfraFileMetaData();
        mapMetaFromCursor(cursor, meta);
        return meta;
    }

    /**
     * Copies the columns the cursor has into meta; a column the cursor lacks leaves its field.
     */
    public static void mapMetaFromCursor(Cursor cursor, NewInfraFileMetaData meta) {
        meta.mId = string(cursor, "id", meta.mId);
        meta.mName = string(cursor, "name", meta.mName);
        meta.mType = string(cursor, "item_type", meta.mType);
        meta.mMime = string(cursor, "mime", meta.mMime);
        meta.mSize = string(cursor, "size", meta.mSize);
        meta.mLocalPath = string(cursor, "local_path", meta.mLocalPath);
        meta.mAbsoluteParentPathId = string(cursor, "parent_path_id", meta.mAbsoluteParentPathId);
        meta.mAbsoluteParentPath = string(cursor, "parent_path", meta.mAbsoluteParentPath);
        meta.mParent = string(cursor, "parent", meta.mParent);
        meta.mMetaTag = string(cursor, "meta_tag", meta.mMetaTag);
        meta.mIsMirrored = flag(cursor, "is_mirrored", meta.mIsMirrored);
        meta.mIsUploaded = flag(cursor, "is_uploaded", meta.mIsUploaded);
        meta.mDownloadComplete = flag(cursor, "downloaded", meta.mDownloadComplete);
        meta.mCameraUpload = flag(cursor, "camera_upload", meta.mCameraUpload);
        meta.mNotEnoughSpaceToUpload = flag(cursor, "not_enough_space", meta.mNotEnoughSpaceToUpload);
        meta.mIsFavorite = flag(cursor, "is_favorited", meta.mIsFavorite);
        int type = cursor.getColumnIndex("download_type");
        if (type > -1) {
            meta.mIsFavorite = cursor.getInt(type) == 1;
        }
    }

    protected static String string(Cursor cursor, String column, String otherwise) {
        int index = cursor.getColumnIndex(column);
        return index > -1 ? cursor.getString(index) : otherwise;
    }

    protected static boolean flag(Cursor cursor, String column, boolean otherwise) {
        int index = cursor.getColumnIndex(column);
        return index > -1 ? cursor.getInt(index) == 1 : otherwise;
    }
}
