/*
 * Shows a non-cancelable, indeterminate loading dialog in one of two ways. The static show/hide
 * pair shares one static dialog. The AsyncTask subclass opens its own dialog before the background
 * work and dismisses it when the result arrives.
 */
package cn.brivalio.middleware.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class Loading {

    private Context ctx;

    private static ProgressDialog progressDialog;

    public Loading(Context ctx) {
        this.ctx = ctx;
    }

    public static void show(Context ctx) {
        // A second show replaces the stored reference, so hide dismisses only the most recent
        // dialog.
        progressDialog = ProgressDialog.show(ctx, "", "加载中...", true, false);
    }

    public static void hide() {
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    /**
     * Subclasses supply doInBackground; the pre- and post-execute steps run on the UI thread.
     */
    public static abstract class LoadTast extends AsyncTask<Integer, Integer, String> {

        private Context ctx;

        private ProgressDialog progressDialog;

        public LoadTast(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected abstract String doInBackground(Integer... params);

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ctx, "", "加载中...", true, false);
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
        }

        /**
         * A cancelled AsyncTask skips onPostExecute, so this lets callers dismiss the dialog
         * themselves.
         */
        public void closeProgressDialog() {
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        }
    }
}
