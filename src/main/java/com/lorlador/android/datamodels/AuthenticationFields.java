/*
 * Carries sign-in and sign-up values between Android components as a Parcelable. The private
 * Parcel constructor and writeToParcel read and write the same fifteen fields in the same order,
 * and CREATOR ties that constructor to the Parcel machinery.
 */
package com.lorlador.android.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What sign-in and sign-up send to the server: the credentials, the new account's details and
 * security answers, and facts about the device.
 */
public class AuthenticationFields implements Parcelable {

    public String mEmail;
    public String mPassword;
    public String mFirstName;
    public String mLastName;
    public String mDeviceName;
    public String mAid;
    public String mCarrier;
    public String mManufacturer;
    public String mSDKVersion;
    public String mModelName;
    public String mAppVersion;
    /**
     * Each security question is held as an int, each answer as text.
     */
    public int mSecurityQ1;
    public String mSecurityA1;
    public int mSecurityQ2;
    public String mSecurityA2;

    /**
     * Callers fill the public fields directly; any field left unset stays null, or 0 for the two
     * ints.
     */
    public AuthenticationFields() {
    }

    /**
     * A Parcel stores no field names, so this order must match writeToParcel exactly; adding or
     * moving a field on one side only shifts every later value into the wrong field.
     */
    private AuthenticationFields(Parcel in) {
        mEmail = in.readString();
        mPassword = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mDeviceName = in.readString();
        mAid = in.readString();
        mCarrier = in.readString();
        mManufacturer = in.readString();
        mSDKVersion = in.readString();
        mModelName = in.readString();
        mAppVersion = in.readString();
        mSecurityQ1 = in.readInt();
        mSecurityA1 = in.readString();
        mSecurityQ2 = in.readInt();
        mSecurityA2 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset fields come back as null after the round trip.
        dest.writeString(mEmail);
        dest.writeString(mPassword);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mDeviceName);
        dest.writeString(mAid);
        dest.writeString(mCarrier);
        dest.writeString(mManufacturer);
        dest.writeString(mSDKVersion);
        dest.writeString(mModelName);
        dest.writeString(mAppVersion);
        dest.writeInt(mSecurityQ1);
        dest.writeString(mSecurityA1);
        dest.writeInt(mSecurityQ2);
        dest.writeString(mSecurityA2);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special contents are reported.
        return 0;
    }

    /**
     * Android looks up this static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<AuthenticationFields> CREATOR =
            new Parcelable.Creator<AuthenticationFields>() {
        @Override
        public AuthenticationFields createFromParcel(Parcel in) {
            return new AuthenticationFields(in);
        }

        @Override
        public AuthenticationFields[] newArray(int size) {
            // Used by the Parcel machinery to allocate arrays when a whole array of these objects
            // is read.
            return new AuthenticationFields[size];
        }
    };
}
