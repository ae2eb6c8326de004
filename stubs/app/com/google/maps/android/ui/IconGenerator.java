/*
 * Stand-in for maps-utils' IconGenerator (com.google.maps.android.ui), whose served package needs
 * Google Maps (play-services-maps), which the registry does not serve. It draws a background and a
 * content view into a bitmap for a marker icon. Until a content view is set the content is its own
 * text view, which makeIcon(text) fills.
 */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class IconGenerator {
    private View contentView;
    private TextView textView;
    private Drawable background;

    public IconGenerator(Context context) {
        textView = new TextView(context);
        // No background until one is set, while maps-utils starts with its bubble background.
        contentView = textView;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        // The text view is dropped, while maps-utils still writes makeIcon's text into a content
        // view that is itself a TextView.
        textView = null;
    }

    public Bitmap makeIcon(CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
        return makeIcon();
    }

    public Bitmap makeIcon() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(unspecified, unspecified);
        int width = Math.max(1, contentView.getMeasuredWidth());
        int height = Math.max(1, contentView.getMeasuredHeight());
        contentView.layout(0, 0, width, height);

        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        contentView.draw(canvas);
        return icon;
    }
}
