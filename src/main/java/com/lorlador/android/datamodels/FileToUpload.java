/*
 * Models one pending upload as it moves between database rows, Parcels and collections.
 * mapUploadFileFromCursor fills an existing instance from a queue row; the Parcel constructor and
 * writeToParcel carry all seven fields, with the three flags packed into one boolean array. equals
 * and hashCode look only at the four identity fields, so changing the state fields never moves an
 * instance to another hash bucket.
 */
package com.lorlador.android.datamodels;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A local file queued for upload into a folder of the drive. Two of them are equal when they
 * name the same file, source, destination and queue (manual or camera), whatever their state.
 */
public class FileToUpload implements Parcelable {

    public String mName;
    public String mSourcePath;
    /** Path of ids of the destination folder, "" for the root. */
    public String mDestinationPath;
    public boolean mbCameraUpload;
    public boolean mIsUploaded;
    public boolean mIsNotEnoughSpaceToUpload;
    /**
     * Progress is never read from the cursor, so refilling an instance from a row keeps whatever
     * value it had; it also plays no part in equality.
     */
    public int mProgressPercent;

    public FileToUpload() {
    }

    private FileToUpload(Parcel in) {
        mName = in.readString();
        mSourcePath = in.readString();
        mDestinationPath = in.readString();
        // readBooleanArray needs an array of the length that was written, so this 3 must match the
        // three flags written in writeToParcel.
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        mbCameraUpload = flags[0];
        mIsUploaded = flags[1];
        mIsNotEnoughSpaceToUpload = flags[2];
        mProgressPercent = in.readInt();
    }

    /**
     * The cursor must already be on a row. A missing column makes getColumnIndexOrThrow throw, and
     * each flag is true only when its column holds exactly 1, so 2 reads as false.
     * mProgressPercent is not touched.
     */
    public static void mapUploadFileFromCursor(Cursor cursor, FileToUpload file) {
        file.mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        file.mSourcePath = cursor.getString(cursor.getColumnIndexOrThrow("local_path"));
        file.mDestinationPath = cursor.getString(cursor.getColumnIndexOrThrow("parent_path_id"));
        file.mbCameraUpload = cursor.getInt(cursor.getColumnIndexOrThrow("camera_upload")) == 1;
        file.mIsUploaded = cursor.getInt(cursor.getColumnIndexOrThrow("is_uploaded")) == 1;
        file.mIsNotEnoughSpaceToUpload =
                cursor.getInt(cursor.getColumnIndexOrThrow("not_enough_space")) == 1;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null.
        if (!(o instanceof FileToUpload)) {
            return false;
        }
        FileToUpload other = (FileToUpload) o;
        return mbCameraUpload == other.mbCameraUpload && same(mName, other.mName)
                && same(mSourcePath, other.mSourcePath)
                && same(mDestinationPath, other.mDestinationPath);
    }

    @Override
    public int hashCode() {
        // Joins the same four fields that equals compares, so equal objects always hash alike;
        // null fields appear as "null". For example, "a.jpg", "/sdcard/a.jpg", "" and false give
        // "a.jpg|/sdcard/a.jpg||false".
        return (mName + "|" + mSourcePath + "|" + mDestinationPath + "|" + mbCameraUpload).hashCode();
    }

    private static boolean same(String a, String b) {
        // Two nulls count as the same; null and any string do not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mSourcePath);
        dest.writeString(mDestinationPath);
        // Index 0 is camera, 1 uploaded and 2 not-enough-space, matching the indices read back in
        // the Parcel constructor.
        dest.writeBooleanArray(new boolean[] { mbCameraUpload, mIsUploaded, mIsNotEnoughSpaceToUpload });
        dest.writeInt(mProgressPercent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FileToUpload> CREATOR =
            new Parcelable.Creator<FileToUpload>() {
        @Override
        public FileToUpload createFromParcel(Parcel in) {
            return new FileToUpload(in);
        }

        @Override
        public FileToUpload[] newArray(int size) {
            return new FileToUpload[size];
        }
    };
}
