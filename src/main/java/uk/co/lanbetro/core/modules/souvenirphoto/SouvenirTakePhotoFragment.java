/*
 * Shows a square live camera preview under a swipeable frame overlay, lets the user choose a
 * frame, and combines a captured photo with that frame into a 640-pixel square JPEG before opening
 * a review fragment. setupContentLayout takes the frame list from one of three sources: photos
 * parsed from the frame argument, drawables named in the image-names argument, or a bundled
 * resource array. It also wires up the pager, page dots, arrow buttons and help overlay. onResume
 * sizes the preview, starts the camera when permission allows and shows the help the first time.
 * takePhoto blocks the screen with a progress dialog, and the camera callback decodes, rotates,
 * mirrors, draws and writes the picture on a background thread before posting photoTaken back to
 * the preview's thread. The selected frame index is the state that ties the pager, caption label
 * and output overlay together.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.cameraview.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.theme.FontStyle;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.modules.onboarding.PageControlView;
import uk.co.lanbetro.core.utils.FileIoUpload;

public class SouvenirTakePhotoFragment extends BaseFragment {
    /**
     * ARG_FRAME is passed to SouvenirPhoto.Companion.souvenirPhotosFromUrl, and when that yields
     * no photos it is also looked up by name in the frame list to preselect a page.
     */
    public static final String ARG_FRAME = "FRAME";
    public static final String ARG_NO_HELP = "NO_HELP";
    public static final String ARG_DESCRIPTIONS = "DESCRIPTIONS";
    public static final String ARG_IMAGE_NAMES = "IMAGE_NAMES";

    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * The same request code goes to the rationale dialog and to the direct request, and
     * onRequestPermissionsResult matches results against it.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * Edge length in pixels of the square output bitmap: the photo is scaled to this width and the
     * frame overlay is stretched over the whole square.
     */
    private static final int PHOTO_SIZE = 640;
    /**
     * Compression quality, on the 0 to 100 scale of Bitmap.compress.
     */
    private static final int JPEG_QUALITY = 80;

    private FrameLayout mCameraContainer;
    private CameraView mCameraView;
    private ProgressDialog mProgressDialog;

    /**
     * Created on first use by getBackgroundHandler and reused afterwards, so captures are
     * processed one after another on a single thread.
     */
    private Handler mBackgroundHandler;

    private FrameAdapter mPagerAdapter;
    private NonSwipeableViewPager mPager;
    private View[] mHelpViews;
    private int mPhotoNumber = 0;

    /**
     * Non-null only when the frame argument yielded photos; whether it is null selects the
     * photo-file branches in updateFrameDescription, updateSelectedFrame and the capture callback.
     */
    private List<SouvenirPhoto> mPhotos;
    /**
     * Caption per frame, indexed like the pager, used only when mPhotos is null.
     */
    private List<String> mFrameDescriptions;

    private PageControlView mPageControl;
    /**
     * Number of selectable frames; the upper bound used by selectNextFrame and
     * updateFrameDescription.
     */
    private int mPhotosCount;
    /**
     * Index of the frame on screen. The pager listener and the arrow buttons keep it in step, and
     * the background thread reads it to pick the overlay drawn into the output.
     */
    private int mSelectedFrameIndex;
    /**
     * Set once help has been shown, or up front when ARG_NO_HELP is true, so onResume brings up
     * the help overlay at most once.
     */
    private boolean mShownHelp;
    /**
     * Once the user denies the permission, onResume and onConfigurationChanged stop starting the
     * camera, although the retry in takePhoto's unavailable dialog still calls tryStartingCamera.
     */
    private boolean mPermissionDeniedToUseCamera;
    /**
     * Follows the facing chosen in flipCamera; when true, the capture callback mirrors the image
     * horizontally.
     */
    private boolean mFrontFacingCameraUsed;

    private TextView mFrameDescriptionLabel;

    @Override
    public int getContentLayout() {
        return R.layout.activity_souvenir_take_photo;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview is resized on every resume, because the orientation can differ from when it
        // was last sized.
        updatePhotoSize();
        if (!mPermissionDeniedToUseCamera)
            tryStartingCamera();

        // The flag is set before showHelp, so later resumes leave the overlay alone.
        if (!mShownHelp) {
            mShownHelp = true;
            showHelp();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The container is resized for the new orientation, then the camera is stopped and started
        // again so the preview reopens at the new size.
        updatePhotoSize();
        if (!mPermissionDeniedToUseCamera) {
            mCameraView.stop();
            tryStartingCamera();
        }
    }

    private void updatePhotoSize() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // The preview is kept square: 120dp on each side in landscape and 320dp otherwise,
        // converted to pixels through Theme.
        int sizeDps = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 120 : 320;
        int size = Theme.getInstance().dpToPixels(context, sizeDps);

        // The cast needs the container's parent to be a RelativeLayout, or it throws
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCameraContainer.getLayoutParams();
        params.width = size;
        params.height = size;
        mCameraContainer.setLayoutParams(params);
    }

    /**
     * There are three outcomes. With the permission granted, the preview starts. If Android
     * reports that a rationale should be shown, a ConfirmationDialogFragment is shown with the
     * explanation text, the permission, the request code and the not-granted text. Otherwise the
     * system permission request is made directly.
     */
    private void tryStartingCamera() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            mCameraView.start();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            ConfirmationDialogFragment
                    .newInstance(Localiser.INSTANCE.stringForIdentifier("souvenir_camera_permission_confirmation"), new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION,
                            Localiser.INSTANCE.stringForIdentifier("souvenir_camera_permission_not_granted"))
                    .show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onPause() {
        // The camera is released on every pause, and onResume reopens it.
        mCameraView.stop();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Exactly one permission is requested, so any other count of results is treated as an
            // error. An interrupted request delivers empty results and is asked again on the next
            // onResume.
            if (permissions.length == 0 || grantResults.length == 0) {
                return;
            }
            if (permissions.length != 1 || grantResults.length != 1) {
                throw new RuntimeException("Error on requesting camera permission");
            }
            // A denial is remembered so the user is not asked again on each resume. A grant needs
            // no action here, because the next onResume finds the permission granted and starts
            // the camera.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                mPermissionDeniedToUseCamera = true;
                Toast.makeText(getContext(), Localiser.INSTANCE
                        .stringForIdentifier("souvenir_camera_permission_not_granted"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void setupContentLayout(View layout, @Nullable Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setTitle(Theme.getInstance().getString("modules.souvenir.title"));

        // ARG_NO_HELP marks help as already shown, which keeps the overlay hidden below and in
        // onResume.
        if (getArgumentBoolean(ARG_NO_HELP, false)) {
            mShownHelp = true;
        }

        mCameraContainer = layout.findViewById(R.id.cameraContainer);
        mCameraView = layout.findViewById(R.id.souvenirCamera);
        // The callback is registered before the camera is first started, so every captured picture
        // reaches mCallback.
        mCameraView.addCallback(mCallback);
        mCameraView.setAutoFocus(false);
        //Use the legacy camera implementation instead of camera2
        mCameraView.setDisableCamera2(true);

        mPager = layout.findViewById(R.id.souvenirFrames);

        // Photos parsed from the frame argument take priority. In that case frames is only sized
        // to the photo count and its entries stay zero, because the length checks below are all it
        // is used for.
        List<SouvenirPhoto> photos = SouvenirPhoto.Companion.souvenirPhotosFromUrl(activity, getArgumentString(ARG_FRAME, null));

        int[] frames;
        if (!photos.isEmpty()) {
            frames = new int[photos.size()];
            mPagerAdapter = new FrameAdapter(getChildFragmentManager(), photos);
            mPhotos = photos;
            mPhotosCount = photos.size();
        } else {
            // Each image name is resolved as a drawable in the app package; a name that is not
            // found gives 0, which is stored as is. The capture callback resolves the same names
            // as mipmap resources.
            final List<String> imageNames = getArgumentStringList(ARG_IMAGE_NAMES);
            if (imageNames == null || imageNames.size() == 0) {
                frames = getIntArray(R.array.souvenirFrames);
            } else {
                frames = new int[imageNames.size()];
                int i = 0;
                for (String imageName : imageNames) {
                    frames[i] = activity.getResources().getIdentifier(imageName, "drawable", activity.getPackageName());
                    ++i;
                }
            }
            mPhotosCount = frames.length;
            mPagerAdapter = new FrameAdapter(getFragmentManager(), frames);
        }

        mPager.setAdapter(mPagerAdapter);
        // Swipes update the index, the dots and the caption. The arrow buttons do the same and
        // then move the pager, which calls this listener again with the position they just set.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mSelectedFrameIndex = position;
                mPageControl.setCurrentPage(position);
                updateFrameDescription();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mFrameDescriptionLabel = layout.findViewById(R.id.frameDescriptionLabel);
        if (Theme.getInstance().has("modules.souvenir.label_font")) {
            Theme.getInstance().applyToTextView(mFrameDescriptionLabel, "modules.souvenir.label_font", "modules.souvenir.label_color");
        } else {
            Theme.getInstance().setFontStyle(FontStyle.REGULAR, mFrameDescriptionLabel);
        }

        layout.findViewById(R.id.help_overlay_background).setContentDescription(Localiser.INSTANCE.stringForIdentifier("SouvenirHelp"));
        // The background view must stay first in this array, because the tap that hides help is
        // attached to mHelpViews[0].
        mHelpViews = new View[]{layout.findViewById(R.id.help_overlay_background),
                layout.findViewById(R.id.help_overlay_swipe),
                layout.findViewById(R.id.help_overlay_take)};

        if (mShownHelp) {
            for (View v : mHelpViews) {
                v.setVisibility(View.GONE);
            }
        } // else showHelp() will be called in onResume

        // With at most one frame, or with frame choice turned off by the theme, the swipe hint is
        // hidden and left out of mHelpViews, so showHelp never brings it back.
        if (frames.length <= 1 || Theme.getInstance().getBoolean("modules.souvenir.disable_choose_frame")) {
            mHelpViews = new View[]{layout.findViewById(R.id.help_overlay_background),
                    layout.findViewById(R.id.help_overlay_take)};
            layout.findViewById(R.id.help_overlay_swipe).setVisibility(View.GONE);
        }

        mHelpViews[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelp();
            }
        });

        ImageButton showHelpButton = layout.findViewById(R.id.showHelp);
        showHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });
        showHelpButton.setContentDescription(Localiser.INSTANCE.stringForIdentifier("SouvenirHelpButton"));

        ImageButton snapPictureButton = layout.findViewById(R.id.takePhoto);
        snapPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        snapPictureButton.setContentDescription(Localiser.INSTANCE.stringForIdentifier("SouvenirTakePhotoButton"));

        ImageButton switchCameraButton = layout.findViewById(R.id.flipCamera);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCamera();
            }
        });
        switchCameraButton.setContentDescription(Localiser.INSTANCE.stringForIdentifier("SouvenirFlipCameraButton"));

        // Captions from the arguments are used first.
        if (getArgumentStringList(ARG_DESCRIPTIONS) != null) {
            mFrameDescriptions = getArgumentStringList(ARG_DESCRIPTIONS);
        }

        // Captions from the theme are used only for resource-based frames, and only when the
        // arguments supplied none.
        if (mPhotos == null && (mFrameDescriptions == null || mFrameDescriptions.isEmpty())) {
            mFrameDescriptions = Theme.getInstance().getList("modules.souvenir.frame_text", String.class);
        }

        ImageButton previousFrameButton = layout.findViewById(R.id.btn_previous_frame);
        Theme.getInstance().applyTintToImageButton("general.ui_button_primary_normal_color", previousFrameButton);
        previousFrameButton.setContentDescription(Localiser.INSTANCE.stringForIdentifier("SouvenirPreviousFrame"));
        previousFrameButton.setOnClickListener(v -> selectPreviousFrame());

        ImageButton nextFrameButton = layout.findViewById(R.id.btn_next_frame);
        Theme.getInstance().applyTintToImageButton("general.ui_button_primary_normal_color", nextFrameButton);
        nextFrameButton.setContentDescription(Localiser.INSTANCE.stringForIdentifier("SouvenirNextFrame"));
        nextFrameButton.setOnClickListener(v -> selectNextFrame());

        mPageControl = layout.findViewById(R.id.pageControl);

        // With a single frame or frame choice turned off, the dots, arrows and swiping are
        // disabled, so the index stays where updateSelectedFrame puts it.
        if (Theme.getInstance().getBoolean("modules.souvenir.disable_choose_frame") || frames.length == 1) {
            mPageControl.setVisibility(View.GONE);
            mPager.setSwipingEnabled(false);
            previousFrameButton.setVisibility(View.GONE);
            nextFrameButton.setVisibility(View.GONE);
        } else {
            mPageControl.setStrokeColor(Theme.getInstance().getColor("general.ui_page_indicator_selected"));
            mPageControl.setFillColor(Theme.getInstance().getColor("general.ui_page_indicator_unselected"));
            mPageControl.setNumberOfPages(mPhotosCount);
        }

        if (Theme.getInstance().has("modules.souvenir.background_color")) {
            Theme.getInstance().applyColorToView("modules.souvenir.background_color", layout);
        }

        // This must run last, because it uses mPageControl, mPager and mFrameDescriptionLabel,
        // which are assigned above.
        updateSelectedFrame();
    }

    private void selectPreviousFrame() {
        // The guard keeps the index at 0 or above. From index 2, the pre-decrement moves it to 1
        // before the dots, caption and pager are updated.
        if (mSelectedFrameIndex > 0) {
            mPageControl.setCurrentPage(--mSelectedFrameIndex);
            updateFrameDescription();
            mPager.setCurrentItem(mSelectedFrameIndex);
        }
    }

    private void selectNextFrame() {
        // With 3 frames the last index is 2, so a tap at index 2 does nothing.
        if (mSelectedFrameIndex < mPhotosCount - 1) {
            mPageControl.setCurrentPage(++mSelectedFrameIndex);
            updateFrameDescription();
            mPager.setCurrentItem(mSelectedFrameIndex);
        }
    }

    /**
     * With photos, selection always starts at the first frame.
     */
    private void updateSelectedFrame() {
        if (mPhotos != null && mPhotos.size() > 0) {
            mSelectedFrameIndex = 0;
            mPageControl.setCurrentPage(0);
            mPager.setCurrentItem(0);
        } else {
            // Otherwise a frame name from the arguments is looked up in the image-name list, or in
            // the theme list when that list is absent or empty. For example, names a, b and c with
            // ARG_FRAME set to b select index 1. A name that is not found leaves the current index
            // unchanged, and with neither argument only the caption is refreshed.
            final String frame = getArgumentString(ARG_FRAME, null);
            if (frame != null || getArgumentStringList(ARG_IMAGE_NAMES) != null) {
                List<String> frames = getArgumentStringList(ARG_IMAGE_NAMES) != null ? getArgumentStringList(ARG_IMAGE_NAMES) : null;
                if (frames == null || frames.size() == 0) {
                    frames = Theme.getInstance().getList("modules.souvenir.frames", String.class);
                }

                if (frame == null) {
                    mSelectedFrameIndex = 0;
                    mPageControl.setCurrentPage(0);
                    mPager.setCurrentItem(0);
                } else {
                    int frameIndex = frames.indexOf(frame);
                    if (frameIndex != -1) {
                        mSelectedFrameIndex = frameIndex;
                        mPageControl.setCurrentPage(frameIndex);
                        mPager.setCurrentItem(frameIndex);
                    }
                }
            }
        }

        updateFrameDescription();
    }

    private void updateFrameDescription() {
        // The guard keeps the index inside the frame count. The caption then comes either from the
        // photo's description or from the same position in mFrameDescriptions, which needs an
        // entry for every index that can be reached there.
        if (mSelectedFrameIndex < mPhotosCount) {
            final String frameDescription = mPhotos != null ? mPhotos.get(mSelectedFrameIndex).getImageDescription() : mFrameDescriptions.get(mSelectedFrameIndex);
            mFrameDescriptionLabel.setText(frameDescription);
        }
    }

    private void showHelp() {
        // One 250 ms fade-in animation is shared by all help views, so they appear together.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(250);
        for (View v : mHelpViews) {
            v.setVisibility(View.VISIBLE);
            v.startAnimation(fadeIn);
        }
    }

    private void hideHelp() {
        // Hiding happens at once, with no animation.
        for (View v : mHelpViews) {
            v.setVisibility(View.GONE);
        }
    }

    private void takePhoto() {
        // With no open camera, an alert is shown instead of a capture, and its OK button tries to
        // start the camera again.
        if (mCameraView == null || !mCameraView.isCameraOpened()) {
            new AlertDialog.Builder(getContext())
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_camera_unavailable"))
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tryStartingCamera();
                        }
                    })
                    .show();

            return;
        }

        // The dialog is created for each capture, and photoTaken or the failure path dismisses
        // that same instance through the field.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_taking_photo"));
        // This cannot be cancelled, so the user cannot start another capture. It is dismissed in
        // photoTaken, which runs after the JPEG is written, or when writing the JPEG fails.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mCameraView.takePicture();
    }

    private void flipCamera() {
        if (mCameraView == null) {
            return;
        }

        // The camera toggles between back and front, and any other facing value is set back
        // unchanged. The flag is updated only on a real toggle.
        int facing = mCameraView.getFacing();
        if (facing == CameraView.FACING_BACK) {
            facing = CameraView.FACING_FRONT;
            mFrontFacingCameraUsed = true;
        } else if (facing == CameraView.FACING_FRONT) {
            facing = CameraView.FACING_BACK;
            mFrontFacingCameraUsed = false;
        }
        mCameraView.setFacing(facing);
    }

    /**
     * Starting a new thread to handle Camera operations.
     */
    private Handler getBackgroundHandler() {
        // The thread has to be started before getLooper is called, because it has no looper to
        // return until it runs.
        if (mBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            mBackgroundHandler = new Handler(thread.getLooper());
        }
        return mBackgroundHandler;
    }

    /**
     * CameraView delivers the JPEG bytes here. Decoding, compositing and writing are posted to the
     * background handler, off the thread that delivered the picture.
     */
    private CameraView.Callback mCallback
            = new CameraView.Callback() {

        private FileIoUpload mFileUpload;

        @Override
        public void onPictureTaken(final CameraView cameraView, final byte[] data) {
            final Context context = getContext();
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Orientation in degrees from the JPEG's EXIF data. The checks below treat 0
                    // and -1 as separate cases.
                    int orientation = Exif.getOrientation(data);
                    Bitmap picture = Bitmap.createBitmap(PHOTO_SIZE, PHOTO_SIZE, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(picture);

                    Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
                    int w = image.getWidth();
                    int h = image.getHeight();

                    // A wider-than-tall image with orientation 0 is turned 90 degrees. For
                    // example, a 1280x960 image with orientation 0 is rotated to 960x1280.
                    if (w > h && orientation == 0) {
                        orientation = 90;
                    }

                    // With orientation -1 from the front camera, 180 degrees is used instead.
                    if (orientation == -1 && mFrontFacingCameraUsed) {
                        orientation = 180;
                    }

                    // In a landscape layout, 270 degrees is added: 90 becomes 360, a full turn,
                    // and 0 becomes 270.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        orientation += 270;
                    }

                    // preScale runs before postRotate, so the image is mirrored in its own
                    // coordinates first and then turned. Passing true to createBitmap filters the
                    // transformed pixels.
                    if (orientation != 0 || mFrontFacingCameraUsed) {
                        Matrix matrix = new Matrix();
                        if (mFrontFacingCameraUsed) {
                            matrix.preScale(-1, 1);
                        }
                        if (orientation != 0) {
                            matrix.postRotate(orientation);
                        }
                        image = Bitmap.createBitmap(image, 0, 0, w, h, matrix, true);
                    }

                    // The photo is drawn at the full 640 width, with its height scaled to keep its
                    // aspect. A 960x1280 image gives a ratio of about 1.333 and a height of 853,
                    // so the canvas cuts off the part below row 640. A 1280x960 image gives 480,
                    // leaving the bottom 160 rows uncovered by the photo.
                    int photoW = image.getWidth();
                    float h_w_ratio = (float) image.getHeight() / photoW;

                    Rect photoRect = new Rect(0, 0, PHOTO_SIZE, (int) (h_w_ratio * PHOTO_SIZE));
                    canvas.drawBitmap(image, null, photoRect, null);

                    // The overlay is drawn on top of the photo and stretched over the full square.
                    // Its source follows the same three cases as setup: the photo's file path, the
                    // souvenirFramesOutput array (kept separate from the preview's
                    // souvenirFrames), or the image name resolved as a mipmap. An index out of
                    // range, or a name that resolves to 0, draws no overlay.
                    if (mPhotos != null && !mPhotos.isEmpty()) {
                        if (mSelectedFrameIndex < mPhotos.size()) {
                            final String imagePath = mPhotos.get(mSelectedFrameIndex).getImageName();
                            Bitmap imagePicture = BitmapFactory.decodeFile(imagePath);
                            Rect rect = new Rect(0, 0, PHOTO_SIZE, PHOTO_SIZE);
                            canvas.drawBitmap(imagePicture, null, rect, null);
                        }
                    } else {
                        final List<String> imageNames = getArgumentStringList(ARG_IMAGE_NAMES);
                        if (imageNames == null || imageNames.size() == 0) {
                            int[] frames = getIntArray(R.array.souvenirFramesOutput);
                            if (mSelectedFrameIndex < frames.length) {
                                Bitmap outline = BitmapFactory.decodeResource(getContext().getResources(), frames[mSelectedFrameIndex]);
                                Rect rect = new Rect(0, 0, PHOTO_SIZE, PHOTO_SIZE);
                                canvas.drawBitmap(outline, null, rect, null);
                            }
                        } else {
                            if (mSelectedFrameIndex < imageNames.size()) {
                                final String imageName = imageNames.get(mSelectedFrameIndex);
                                int id = context.getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
                                if (id != 0) {
                                    Bitmap outline = BitmapFactory.decodeResource(getContext().getResources(), id);
                                    Rect rect = new Rect(0, 0, PHOTO_SIZE, PHOTO_SIZE);
                                    canvas.drawBitmap(outline, null, rect, null);
                                }
                            }
                        }
                    }

                    OutputStream output = null;
                    // The file has a fixed name in the app's external pictures directory, so each
                    // capture overwrites the one before.
                    File pictureFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),"picture.jpg");

                    try {
                        output = new FileOutputStream(pictureFile);
                        picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
                        output.close();
                        // The review screen is shown from the main thread, not this background
                        // handler thread.
                        cameraView.post(() -> photoTaken(pictureFile.getAbsolutePath()));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Without a picture there is nothing to review, so only the progress
                        // dialog goes, letting the user try again.
                        cameraView.post(() -> mProgressDialog.dismiss());
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Runs on the preview's thread through cameraView.post. It logs an analytics event labelled
     * with the frame index, such as frame2, and hands the file path to the review fragment under
     * PHOTO_PATH.
     */
    private void photoTaken(final String photoPath) {
        mProgressDialog.dismiss();

        AnalyticsManager.INSTANCE.event(new AnalyticsEvent("SouvenirPhotoTaken", "frame" + mSelectedFrameIndex, null));

        Bundle args = new Bundle();
        args.putString("PHOTO_PATH", photoPath);

        Fragment review = new SouvenirReviewPhotoFragment();
        review.setArguments(args);

        // MainActivity shows the review through its own showFragment; any other host must be a
        // BaseActivity, which replaces the view in content_frame.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity instanceof MainActivity) {
            ((MainActivity) baseActivity).showFragment(review, null, null, null, false);
        } else {
            baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, review).commit();
        }
    }

    private int[] getIntArray(int resourceId) {
        // Each entry of the typed array is read as a resource reference, and an entry that is not
        // one gives 0. recycle releases the TypedArray once all ids are copied.
        TypedArray array = getResources().obtainTypedArray(resourceId);
        int[] ids = new int[array.length()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        return ids;
    }

    /**
     * The constructor used sets the mode: exactly one of mFrames and mPhotos is non-null. getItem
     * builds a new FrameFragment each time, with either an IMAGE resource id or a PATH file path,
     * because FragmentStatePagerAdapter discards pages that leave the screen and asks for them
     * again.
     */
    private class FrameAdapter extends FragmentStatePagerAdapter {

        private final int[] mFrames;
        private final List<SouvenirPhoto> mPhotos;

        public FrameAdapter(FragmentManager fragmentManager, int[] frames) {
            super(fragmentManager);
            mFrames = frames;
            mPhotos = null;
        }

        public FrameAdapter(FragmentManager fragmentManager, List<SouvenirPhoto> photos) {
            super(fragmentManager);
            mFrames = null;
            mPhotos = photos;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new FrameFragment();
            Bundle args = new Bundle();
            if (mFrames != null) {
                args.putInt("IMAGE", mFrames[position]);
            } else {
                args.putString("PATH", mPhotos.get(position).getImageName());
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The count follows whichever source the constructor stored.
            if (mFrames != null) {
                return mFrames.length;
            } else if (mPhotos != null) {
                return mPhotos.size();
            }

            return 0;
        }
    }
}
