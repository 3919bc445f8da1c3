package com.lorlador.android.exceptions;

import android.content.Context;

import com.lorlador.android.R;

/**
 * You can throw this exception in your methods when network is not
 * available but you need to provide info for use when displaying localized
 * error message.
 */
public class NetworkUnavailableExeption extends Exception {

    public NetworkUnavailableExeption() {
        super();
    }

    public NetworkUnavailableExeption(String detailMessage) {
        super(detailMessage);
    }

    private static final long serialVersionUID = -827628198489231968L;

    /**
     * The text comes from the given context's resources, so it follows the device locale. Any
     * detail message passed to the constructor is not used here.
     */
    public String getLocalizedErrorMessage(Context context) {
        return context.getResources().getString(R.string.general_network_error);
    }
}
