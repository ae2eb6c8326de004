package app.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import http.HttpClient;
import imageloader.HttpImageDownloader;
import imageloader.ImageLoader;

public class PicassoProvider {

    private static ImageLoader picasso;

    private PicassoProvider(Context context) {
        HttpClient okHttpClient = new HttpClient();

        picasso = new ImageLoader.Builder(context)
                .downloader(new HttpImageDownloader(okHttpClient))
                .listener(new ImageLoader.Listener() {
                    @Override
                    public void onImageLoadFailed(ImageLoader picasso, Uri uri, Exception exception) {
                        Log.e("PICASSO", String.valueOf(exception));
                    }
                })
                .build();
    }

    public static ImageLoader getPicasso(Context context) {
        if (picasso == null) {
            new PicassoProvider(context);
        }
        return picasso;
    }
}
