package uk.co.lanbetro.core.activities.classes;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * Loads an image file from device storage into an ImageView off the main thread.
 */
public class SDImageLoader {

    /**
     * @param path absolute path of the image file
     * @param placeholderResId drawable shown while loading and when the file cannot be decoded;
     *                         0 for none
     */
    public void load(String path, ImageView imageView, int placeholderResId) {
        RequestCreator request = Picasso.with(imageView.getContext()).load(new File(path));
        if (placeholderResId != 0) {
            request.placeholder(placeholderResId).error(placeholderResId);
        }
        request.into(imageView);
    }
}
