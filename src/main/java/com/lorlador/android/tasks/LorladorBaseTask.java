package com.lorlador.android.tasks;

import android.os.AsyncTask;

/**
 * Base of the tasks that change the drive on the server.
 */
public abstract class LorladorBaseTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    public LorladorBaseTask() {
        super();
    }
}
