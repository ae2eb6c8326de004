/*
 * Supplies a ViewPager with one page per image url, inflating each page on demand in
 * instantiateItem and removing it in destroyItem. The page view itself is the key object that
 * ViewPager tracks, so isViewFromObject only compares the two. Images load through the shared
 * Picasso instance, and paging state is neither saved nor restored.
 */
package app.wallet.ui;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.selrifen.wallet_new_theme.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import app.util.PicassoProvider;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> images;
    private LayoutInflater inflater;

    public ImagePagerAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned, so the cast holds and this undoes its
        // addView.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View imageLayout = inflater.inflate(R.layout.item_sliding_layout, container, false);

        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
        final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.progressBar4);

        String imagePath = images.get(position);

        // For a null or empty url nothing is loaded, and the progress bar stays as it was
        // inflated.
        if(imagePath != null && ! imagePath.equals("")) {
            // centerCrop fills the 1360 by 175 box and trims the overflow, and onlyScaleDown skips
            // enlarging smaller sources. NO_CACHE skips the memory-cache lookup, so a page that is
            // re-created decodes its image again.
            PicassoProvider.getPicasso(context)
                    .load(imagePath)
                    .error(R.drawable.loading)
                    .noPlaceholder()
                    .resize(1360, 175)
                    .onlyScaleDown()
                    .centerCrop()
                    .noFade()
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        }
        // The page must be attached to the container here and the same view returned, because that
        // view is the key passed back to isViewFromObject and destroyItem.
        container.addView(imageLayout, 0);
        return imageLayout;
    }
}
