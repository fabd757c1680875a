/*
 * Shows one image, named by the INTENT_EXTRA_ASSET_IMAGE extra, scaled to fit an ImageView, and
 * finishes the activity when the image is tapped.
 */
package uk.co.lanbetro.core.modules.richcontent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;

public class ImageViewActivity extends Activity {
    public static final String INTENT_EXTRA_ASSET_IMAGE = "INTENT_EXTRA_ASSET_IMAGE";

    private static final String TAG = "ImageViewActivity";

    private final SDImageLoader mImageLoader = new SDImageLoader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageview);

        // The window asks for a 32-bit RGBA surface with dithering before any image is loaded into
        // it.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        ImageView imageView = findViewById(R.id.imageView);

        Intent intent = getIntent();
        String imageName = intent.getStringExtra(INTENT_EXTRA_ASSET_IMAGE);
        // Without the extra, nothing is loaded and no click listener is set, so tapping the view
        // does not close the activity.
        if(imageName != null) {
            // We need to replace %20 with spaces so that the image looks in the correct place.
            imageName = imageName.replace("%20", " ");

            // FIT_CENTER shrinks or enlarges the whole image to fit inside the view, keeps its
            // aspect ratio and centres it.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Show the image
            mImageLoader.load(imageName, imageView, 0);

            // Set Close Listener
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
