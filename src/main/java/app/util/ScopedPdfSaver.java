/*
 * Saves an already built PdfDocument from a background AsyncTask, choosing the target by Android
 * version. Below Q it writes to the file path given as fileName, or to a new temporary file. From
 * Q on it writes through a descriptor opened for a content Uri, returning a File built from that
 * Uri's path when one can be derived. A progress dialog is shown before the write and dismissed
 * after it, and the callback receives onSuccess3 with the file and request code, or onFailure2.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ScopedPdfSaver {

    private static final String TAG = ScopedPdfSaver.class.getName();

    public interface Callback {
        void onSuccess3(File file, int requestCode);

        void onFailure2(Exception e);
    }

    public static class ScopedPdfSaveTask extends AsyncTask<Void, Void, File> {

        private Callback callback;
        private Exception exception;
        private PdfDocument document;
        private List<View> views;
        private String fileName;
        private Activity activity;
        /**
         * Set only by the seven-argument constructor; the six-argument one leaves it null, so that
         * form is usable only below Android Q.
         */
        private Uri uri;
        private ProgressDialog progressDialog;
        private int requestCode;

        public ScopedPdfSaveTask(List<View> views, String fileName, Callback cb, Activity activity, int requestCode, PdfDocument document) {
            this.views = views;
            this.fileName = fileName;
            this.callback = cb;
            this.activity = activity;
            this.requestCode = requestCode;
            this.document = document;
        }

        public ScopedPdfSaveTask(List<View> views, String fileName, Callback cb, Activity activity, int requestCode, PdfDocument document, Uri uri) {
            this.views = views;
            this.fileName = fileName;
            this.callback = cb;
            this.activity = activity;
            this.requestCode = requestCode;
            this.document = document;
            this.uri = uri;
        }

        private File writePdf(PdfDocument document) throws IOException {
            /*
              When running on Android Q or higher, write the PDF data through a file descriptor opened for the given
              Uri. Otherwise, use the File API to save the PDF data to storage.
             */
            File file;
            ParcelFileDescriptor pfd;
            FileOutputStream out = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                boolean deleted = false;

                if (fileName != null && !fileName.isEmpty()) {
                    // fileName is treated as a full path, not as a name inside a fixed folder.
                    file = new File(fileName);
                } else {
                    // Without a name, a temporary file is created in the system temp directory,
                    // prefixed with the current time in milliseconds.
                    file = File.createTempFile(Long.toString(new Date().getTime()), "pdf");
                }


                File parent_dir = file.getParentFile();
                // A directory that cannot be created throws IllegalStateException, which
                // doInBackground turns into a failed result.
                if (!parent_dir.exists() && !parent_dir.mkdirs()) {
                    throw new IllegalStateException("Couldn't create directory: " + parent_dir);
                }

                // deleted ends true only when an existing file could not be removed; created is
                // then true, and that old file is opened and overwritten. Otherwise any old file
                // is gone and createNewFile makes a fresh, empty one.
                if (file.exists()) deleted = !file.delete();
                try {
                    boolean created = deleted;
                    if (!deleted) created = file.createNewFile();
                    if (created) {
                        out = new FileOutputStream(file);
                        document.writeTo(out);
                        out.close();
                        document.close();
                    }
                } catch (IOException ioex) {
                    // Closes the stream before rethrowing, so the failure reaches doInBackground's
                    // catch.
                    if (out != null)
                        out.close();
                    throw ioex;
                }

                return file;
            } else {

                // The path only labels the File handed to the callback; the bytes go through the
                // Uri's descriptor below. Without a derivable path, an empty temporary file is
                // returned instead.
                String path = getPathFromUri(activity, uri);
                file = (path != null && !path.isEmpty()) ? new File(path) : File.createTempFile(Long.toString(new Date().getTime()), "pdf");

                // Mode "w" opens the Uri for writing; a Uri that cannot be opened throws
                // FileNotFoundException, which ends in a failed result.
                pfd = activity.getContentResolver().openFileDescriptor(uri, "w");
                out = new FileOutputStream(pfd.getFileDescriptor());
                document.writeTo(out);
                out.close();
                document.close();
            }
            return file;
        }

        @Override
        protected File doInBackground(Void... params) {

            try {
                return writePdf(document);
            } catch (Exception e) {
                // Any exception becomes a null result, which onPostExecute reports through
                // onFailure2.
                Log.e(TAG, e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            if (this.activity instanceof Activity) {
                if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
            }

            if (file != null) {
                callback.onSuccess3(file, requestCode);
            } else {
                callback.onFailure2(exception);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.activity instanceof Activity && !activity.isFinishing()) {
                // On the main thread, runOnUiThread runs this immediately, so the dialog is up
                // before the write starts.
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

    /**
     * Only document Uris from the external storage provider map to a path; every other Uri gives
     * null. Example: document id "primary:Download/report.pdf" gives the external storage
     * directory plus "/Download/report.pdf/". A bare "primary" gives that directory plus "/", and
     * "ABCD:Docs" gives the relative "storage/ABCD/Docs".
     */
    public static String getPathFromUri(final Context context, final Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            System.out.println("getPath() uri: " + uri.toString());
            System.out.println("getPath() uri authority: " + uri.getAuthority());
            System.out.println("getPath() uri path: " + uri.getPath());

            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                System.out.println("getPath() docId: " + docId + ", split: " + split.length + ", type: " + type);

                if ("primary".equalsIgnoreCase(type)) {
                    if(split.length > 1){
                        return Environment.getExternalStorageDirectory() + "/"+ split[1]+"/";
                    }else{
                        return Environment.getExternalStorageDirectory() + "/";
                    }
                } else {
                    return "storage/" + docId.replace(":", "/");
                }
            }
        }
        return null;
    }
}
