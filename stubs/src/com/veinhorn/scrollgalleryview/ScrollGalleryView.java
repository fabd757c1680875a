// Stand-in for the unserved ScrollGalleryView library: only the members this app calls, plus the
// small API its gallery code needs. It is a horizontal image pager: a LinearLayout holding one
// full-size ViewPager whose pages are ImageViews.
//
// API (all setters return this, so calls can be chained):
//   setFragmentManager(FragmentManager fm)   keeps the host's FragmentManager (pages are plain
//                                            views here, so nothing else needs it)
//   addImage(Bitmap bitmap)                  appends a page showing bitmap
//   addImage(String filePath)                appends a page decoding filePath with BitmapFactory
//                                            when the page is shown (a file that doesn't decode
//                                            gives an empty page)
//   addOnImageClickListener(l)               l.onClick(position) when a page is tapped
//   setCurrentItem(int position)             shows page position
//   int getCurrentItem()                     the page shown
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ScrollGalleryView extends LinearLayout {

    public interface OnImageClickListener {
        void onClick(int position);
    }

    /** Each entry is a Bitmap or a file path String. */
    private final ArrayList<Object> images = new ArrayList<>();
    private final ArrayList<OnImageClickListener> clickListeners = new ArrayList<>();
    private final ViewPager viewPager;
    private FragmentManager fragmentManager;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            ImageView page = new ImageView(container.getContext());
            page.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Object image = images.get(position);
            page.setImageBitmap(image instanceof Bitmap ? (Bitmap) image : BitmapFactory.decodeFile((String) image));
            page.setOnClickListener(v -> {
                for (OnImageClickListener listener : clickListeners) listener.onClick(position);
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    };

    public ScrollGalleryView(Context context) {
        this(context, null);
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(adapter);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ScrollGalleryView setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public ScrollGalleryView addImage(Bitmap bitmap) {
        images.add(bitmap);
        adapter.notifyDataSetChanged();
        return this;
    }

    public ScrollGalleryView addImage(String filePath) {
        images.add(filePath);
        adapter.notifyDataSetChanged();
        return this;
    }

    public ScrollGalleryView addOnImageClickListener(OnImageClickListener listener) {
        clickListeners.add(listener);
        return this;
    }

    public ScrollGalleryView setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
        return this;
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }
}
