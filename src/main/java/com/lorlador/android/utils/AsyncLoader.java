package com.lorlador.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that loads in the background as soon as it is started, keeps its result for the next
 * start, and closes a replaced or reset cursor.
 */
public abstract class AsyncLoader<T> extends AsyncTaskLoader<T> {

    private T mData;

    public AsyncLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            release(data);
            return;
        }
        T old = mData;
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data) {
            release(old);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(T data) {
        release(data);
    }

    @Override
    protected void onReset() {
        onStopLoading();
        release(mData);
        mData = null;
    }

    private void release(T data) {
        if (data instanceof Cursor && !((Cursor) data).isClosed()) {
            ((Cursor) data).close();
        }
    }
}
