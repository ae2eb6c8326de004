/*
 * Lazily builds one Picasso instance that downloads through OkHttp and logs failed loads under the
 * "PICASSO" tag, then returns that instance to every caller.
 */
package app.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

public class PicassoProvider {

    private static Picasso picasso;

    /**
     * The constructor only fills the static picasso field; getPicasso discards the PicassoProvider
     * object itself.
     */
    private PicassoProvider(Context context) {
        OkHttpClient okHttpClient = new OkHttpClient();

        picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(okHttpClient))
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        Log.e("PICASSO", String.valueOf(exception));
                    }
                })
                .build();
    }

    public static Picasso getPicasso(Context context) {
        if (picasso == null) {
            // Only the first call's context builds the instance; later contexts are ignored.
            new PicassoProvider(context);
        }
        return picasso;
    }
}
