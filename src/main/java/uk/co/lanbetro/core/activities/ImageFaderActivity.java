package uk.co.lanbetro.core.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;

import uk.co.lanbetro.core.R;

/**
 * Full-screen fader for a "_fade" image named by EXTRA_IMAGE_PATH. Such an image holds a before
 * and an after picture as its two halves: side by side when it is wider than tall, else one above
 * the other. The slider cross-fades from the first half to the second. Tapping the image closes
 * the activity.
 */
public class ImageFaderActivity extends Activity {
    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_fader);

        final ImageView before = findViewById(R.id.img_fader_before);
        final ImageView after = findViewById(R.id.img_fader_after);
        SeekBar seekBar = findViewById(R.id.sli_fader);

        String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        // A missing or undecodable file leaves both views empty.
        Bitmap image = path == null ? null : BitmapFactory.decodeFile(path);
        if (image != null) {
            boolean sideBySide = image.getWidth() >= image.getHeight();
            int width = sideBySide ? image.getWidth() / 2 : image.getWidth();
            int height = sideBySide ? image.getHeight() : image.getHeight() / 2;
            before.setImageBitmap(Bitmap.createBitmap(image, 0, 0, width, height));
            after.setImageBitmap(Bitmap.createBitmap(image, sideBySide ? width : 0, sideBySide ? 0 : height, width, height));
        }

        // Progress 0 to 100 gives alphas that always sum to 1; 30 shows the after half at 0.3.
        after.setAlpha(0f);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                after.setAlpha(progress / 100f);
                before.setAlpha(1 - after.getAlpha());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        after.setOnClickListener(v -> finish());
    }
}
