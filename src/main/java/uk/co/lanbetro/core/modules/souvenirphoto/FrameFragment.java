/*
 * Inflates a frame layout and fills its image view from the arguments bundle. A drawable resource
 * id under IMAGE is preferred, and decoding the file path under PATH is the fallback.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.core.R;

public class FrameFragment extends Fragment {

    public static final String ARG_PATH = "PATH";
    public static final String ARG_IMAGE = "IMAGE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_souvenir_frame, container, false);
        Bundle args = getArguments();

        // Load background image view
        ImageView imageView = layout.findViewById(R.id.frame);
        // Load image from a resource id, otherwise from a file path
        if (args.getInt(ARG_IMAGE, -1) != -1) {
            imageView.setImageResource(args.getInt(ARG_IMAGE));
        } else {
            String framePath = args.getString(ARG_PATH, null);
            if (framePath != null) {
                Bitmap frame = BitmapFactory.decodeFile(framePath);
                if (frame != null) {
                    imageView.setImageBitmap(frame);
                }
            }
        }
        return layout;
    }
}
