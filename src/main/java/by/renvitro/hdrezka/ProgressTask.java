/*
 * Runs doWork on a background thread while an optional non-cancelable dialog is shown, then on the
 * main thread dismisses it and calls onResult for a non-null result or onEmpty for null.
 */
package by.renvitro.hdrezka;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class ProgressTask<T> extends AsyncTask<Void, Void, T> {
    private Context context;
    private ProgressDialog progressDialog;

    public ProgressTask(Context context) {
        this(context, true);
    }

    public ProgressTask(Context context, boolean withDialog) {
        this.context = context;
        // Without a dialog, onPreExecute and onPostExecute skip all dialog handling.
        if (withDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Загрузка");
        }
    }

    @Override
    protected T doInBackground(Void... voids) {
        return doWork();
    }

    public abstract T doWork();

    public abstract void onResult(T result);

    public abstract void onEmpty();

    public Context getContext() {
        return context;
    }

    @Override
    protected void onPostExecute(T t) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (t != null) {
            onResult(t);
        } else {
            onEmpty();
        }
        // Clearing the context after delivery stops a finished task from holding the activity;
        // getContext returns null from here on.
        context = null;
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }
}
