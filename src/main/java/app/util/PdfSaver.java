/*
 * Saves an already built PdfDocument from a background AsyncTask. onPreExecute shows a progress
 * dialog, doInBackground writes the document to the file and closes it, and onPostExecute
 * dismisses the dialog and calls onSuccess2 with the file and request code, or onFailure when
 * writing failed. The document can be written only once, since writing closes it.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes a PDF document into the "pdfs" folder of the app's internal files directory in the background and reports
 * the result to a callback.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PdfSaver {

    private static final String TAG = PdfSaver.class.getName();

    public interface Callback {
        void onSuccess2(File file, int requestCode);

        void onFailure(Exception e);
    }

    public static class PdfSaveTask extends AsyncTask<Void, Void, File> {

        private Callback callback;
        private Exception exception;
        private PdfDocument document;
        private List<View> views;
        private String fileName;
        private Activity activity;
        /**
         * Created on the UI thread in onPreExecute; stays null when the activity was already
         * finishing.
         */
        private ProgressDialog progressDialog;
        /**
         * Not used for writing; handed back to the callback so the caller can tell which save
         * finished.
         */
        private int requestCode;

        public PdfSaveTask(List<View> views, String fileName, Callback cb, Activity activity, int requestCode, PdfDocument document) {
            this.views = views;
            this.fileName = fileName;
            this.callback = cb;
            this.activity = activity;
            this.requestCode = requestCode;
            this.document = document;
        }

        private File writePdf(PdfDocument document) throws IOException {


            try {
                File path = new File(activity.getFilesDir(), "pdfs");
                // Creates the folder when missing; an existing file with the same name is
                // overwritten.
                path.mkdirs();
                File file = new File(path, fileName);

                // getUriForFile throws IllegalArgumentException when the provider's configured
                // paths don't cover this file, so such a location fails before anything is
                // written.
                FileProvider.getUriForFile(activity, "com.selrifen.wallet_new_theme.provider", file);

                OutputStream out = new FileOutputStream(file);
                document.writeTo(out);
                document.close();
                out.close();
                return file;
            } catch (IOException e) {
                // Rethrown unchecked; doInBackground catches it and reports failure.
                throw new RuntimeException("Error generating file", e);
            }
        }

        @Override
        protected File doInBackground(Void... params) {

            try {
                return writePdf(document);
            } catch (Exception e) {
                // Any exception becomes a null result, which onPostExecute treats as failure.
                Log.e(TAG, e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            // The field is typed Activity, so this test only rules out null.
            if (this.activity instanceof Activity) {
                if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
            }

            if (file != null) {
                callback.onSuccess2(file, requestCode);
            } else {
                callback.onFailure(exception);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.activity instanceof Activity && !activity.isFinishing()) {
                // When execute is called on the main thread, runOnUiThread runs this at once, so
                // the dialog exists before doInBackground starts.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage("Please wait downloading file ..... ");
                        progressDialog.show();
                    }
                });
            }
        }
    }
}
