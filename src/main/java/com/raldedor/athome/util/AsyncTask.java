package com.raldedor.athome.util;

/**
 * The platform AsyncTask under the name the relation screens import.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
