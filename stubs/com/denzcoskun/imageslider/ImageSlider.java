// Stand-in for the image slider library (not served): shows one slide at a time (its URL when the
// image can't be loaded) and moves to the next every period.
package com.denzcoskun.imageslider;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.FrameLayout;

import com.denzcoskun.imageslider.models.SlideModel;

import java.util.ArrayList;
import java.util.List;

public class ImageSlider extends FrameLayout {
    private final ImageView image;
    private final TextView caption;
    private List<SlideModel> slides = new ArrayList<>();
    private int current;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (slides.isEmpty()) return;
            show((current + 1) % slides.size());
            postDelayed(this, period);
        }
    };
    private long period;

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        caption = new TextView(context);
        addView(image);
        addView(caption);
    }

    public void setImageList(List<SlideModel> list) {
        slides = new ArrayList<>(list);
        if (!slides.isEmpty()) show(0);
    }

    public int getCurrentSlide() { return current; }

    private void show(int index) {
        current = index;
        String url = slides.get(index).imageUrl;
        // setImageURI can't read a web URL, so such a slide gets no drawable and shows its URL as
        // text; the library downloads the image instead.
        image.setImageURI(Uri.parse(url));
        caption.setText(image.getDrawable() == null ? url : "");
    }

    public void startSliding(long period) {
        this.period = period;
        removeCallbacks(next);
        postDelayed(next, period);
    }
}
