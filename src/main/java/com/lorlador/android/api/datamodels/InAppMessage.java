/*
 * Holds one server message as parsed by ParserHelper.parseMessage and makes it Parcelable so it
 * can be passed between Android components. The fields are private and assigned only by the
 * constructor, then read through the getters.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message the server has for the user, shown once in a dialog; the higher the priority, the
 * sooner it is shown.
 */
public class InAppMessage implements Parcelable {

    /**
     * May be null, like the other strings, when the reply left the member out or sent a JSON null.
     */
    private String mInstanceId;
    private String mTitle;
    private String mMessage;
    private String mButtonText;
    private String mUrl;
    private int mPriority;

    public InAppMessage(String instanceId, String title, String message, String buttonText,
            String url, int priority) {
        mInstanceId = instanceId;
        mTitle = title;
        mMessage = message;
        mButtonText = buttonText;
        mUrl = url;
        mPriority = priority;
    }

    /**
     * Java evaluates the arguments left to right, so the five strings and the int are read in the
     * order writeToParcel wrote them. Reordering either side would shift every field.
     */
    private InAppMessage(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt());
    }

    public String getmInstanceId() {
        return mInstanceId;
    }

    public String getmTitle() {
        return mTitle;
    }

    public String getmMessage() {
        return mMessage;
    }

    public String getmButtonText() {
        return mButtonText;
    }

    public String getmUrl() {
        return mUrl;
    }

    public int getmPriority() {
        return mPriority;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the private Parcel constructor.
        dest.writeString(mInstanceId);
        dest.writeString(mTitle);
        dest.writeString(mMessage);
        dest.writeString(mButtonText);
        dest.writeString(mUrl);
        dest.writeInt(mPriority);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR to rebuild a message from a Parcel.
     */
    public static final Parcelable.Creator<InAppMessage> CREATOR =
            new Parcelable.Creator<InAppMessage>() {
        @Override
        public InAppMessage createFromParcel(Parcel in) {
            return new InAppMessage(in);
        }

        @Override
        public InAppMessage[] newArray(int size) {
            return new InAppMessage[size];
        }
    };
}
