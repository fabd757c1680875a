/*
 * Shows a freshly taken souvenir photo, read from the file path in the arguments, with buttons to
 * save it to the gallery, share it or go back to the camera screen. From Android 10 up, or when
 * write permission is already held, saving creates a MediaStore entry and copies the file into it.
 * Below Android 10 without the permission, saving first asks for it, and the permission callback
 * then saves through the older insertImage call. Both save routes end in the same success or
 * failure dialog.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Objects;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;

public class SouvenirReviewPhotoFragment extends BaseFragment {

    public static final String ARG_PHOTO_PATH = "PHOTO_PATH";
    /**
     * This request code is matched in onRequestPermissionsResult, and any other code reaching that
     * callback is ignored.
     */
    private static final int REQUEST_EXT_STORAGE_PERMISSION = 2;
    private static final String FRAGMENT_DIALOG = "ext_permission_dialog";

    public SouvenirReviewPhotoFragment() {
    }

    @Override
    public void setupContentLayout(View layout, Bundle savedInstanceState) {
        ImageView photoView = layout.findViewById(R.id.photo);
        loadPhoto(getArgumentString(ARG_PHOTO_PATH, null), photoView);

        final ImageButton saveBtn = layout.findViewById(R.id.savePhoto);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                savePhotoTapped();
            }
        });
        // Each image button gets a localised content description, since it carries no text for
        // screen readers.
        saveBtn.setContentDescription(Localiser.INSTANCE.stringForIdentifier("SouvenirSavePhoto"));

        final ImageButton cancelBtn = layout.findViewById(R.id.cancelPhoto);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelPhoto();
            }
        });
        cancelBtn.setContentDescription(Localiser.INSTANCE.stringForIdentifier("SouvenirClosePhoto"));

        final ImageButton shareBtn = layout.findViewById(R.id.sharePhoto);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sharePhoto();
            }
        });
        shareBtn.setContentDescription(Localiser.INSTANCE.stringForIdentifier("SouvenirSharePhoto"));
    }

    /**
     * decodeFile returns null for a file it cannot read or decode, and passing that null to
     * setImageBitmap leaves the view blank rather than failing.
     */
    private void loadPhoto(String path, ImageView photoView) {
        Bitmap photo = BitmapFactory.decodeFile(path);
        photoView.setImageBitmap(photo);
    }

    private void savePhotoTapped() {
        // Before Android 10 the MediaStore insert needs the storage write permission, so it is
        // asked for first and savePhoto runs from the permission result below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is made through the fragment, so the result comes back to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXT_STORAGE_PERMISSION);
        } else {
            savePhotoAndroid13();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXT_STORAGE_PERMISSION:
                // Only one permission was asked for, so exactly one name and one result are
                // expected. Any other shape throws instead of guessing which entry applies.
                if (permissions.length != 1 || grantResults.length != 1) {
                    throw new RuntimeException("Error on requesting write external storage permission");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This callback is the only caller of savePhoto, so only the permission route
                    // reaches the insertImage path.
                    savePhoto();
                } else {
                    Toast.makeText(getContext(), Localiser.INSTANCE.stringForIdentifier(
                            "ext_storage_permission_not_granted"), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Copies the photo into the gallery with insertImage, using the localised souvenir_your_photo
     * text as both title and description. insertImage returns the new entry's URL, or null when it
     * fails. A null path, a missing file (which is logged) or a null return all leave url null and
     * lead to the failure dialog.
     */
    private void savePhoto() {
        String url = null;
        final String photoPath = getArgumentString(ARG_PHOTO_PATH, null);
        if (photoPath != null) {
            try {
                url = MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
                        photoPath, Localiser.INSTANCE.stringForIdentifier("souvenir_your_photo"),
                        Localiser.INSTANCE.stringForIdentifier("souvenir_your_photo"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (url != null) {
            saveSuccess();
        } else {
            saveFailure();
        }
    }


    /**
     * Creates an empty JPEG entry named photo.jpg in external image storage, then streams the
     * photo file into it. Try-with-resources closes both streams when the block exits. Any
     * IOException from opening, reading or writing shows the failure dialog instead of the success
     * one.
     */
    private void savePhotoAndroid13() {
        final String photoPath = getArgumentString(ARG_PHOTO_PATH, null);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        final Uri uri = getContext().getContentResolver().insert(MediaStore
                .Images.Media.EXTERNAL_CONTENT_URI, values);
        try (final FileInputStream input = new FileInputStream(photoPath);
             final OutputStream output = getContext().getContentResolver()
                     .openOutputStream(Objects.requireNonNull(uri))) {
            int read;
            byte[] bytes = new byte[1024];
            // The copy runs in 1024-byte chunks until read returns -1 at end of file. Only the
            // bytes actually read are written, so a 2500-byte photo goes across as 1024, 1024 and
            // 452.
            while ((read = input.read(bytes)) != -1) {
                output.write(bytes, 0, read);
            }
            saveSuccess();
        } catch (IOException e) {
            saveFailure();
        }
    }

    /**
     * Both result dialogs have a single neutral OK button with no listener, which just dismisses
     * them.
     */
    private void saveSuccess() {
        new AlertDialog.Builder(getContext())
                .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_photo_saved"))
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                .show();
    }

    private void saveFailure() {
        new AlertDialog.Builder(getContext())
                .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_problem_saving_photo"))
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                .show();
    }

    /**
     * Returns to the camera screen with a new SouvenirTakePhotoFragment. Its arguments are the
     * activity's launch extras, or an empty bundle if there are none, with NO_HELP set to true.
     * MainActivity shows it through its own showFragment, while any other host replaces whatever
     * sits in content_frame with a plain transaction.
     */
    private void cancelPhoto() {
        Fragment photoFragment = new SouvenirTakePhotoFragment();
        Intent intent = getActivity().getIntent();
        Bundle args = intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean("NO_HELP", true);
        photoFragment.setArguments(args);
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showFragment(photoFragment, null, null,
                    null, false);
        } else {
            FragmentManager man = activity.getSupportFragmentManager();
            FragmentTransaction trans = man.beginTransaction();
            trans.replace(R.id.content_frame, photoFragment);
            trans.commit();
        }
    }

    private void sharePhoto() {
        final String photoPath = getArgumentString(ARG_PHOTO_PATH, null);
        final Context context = getContext();
        // Without an attached context no dialog or intent can be started, so the tap is ignored.
        if (context == null) return;

        if (photoPath == null) {
            new AlertDialog.Builder(context)
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("souvenir_share_problem"))
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();
        } else {
            // This turns off the FileUriExposedExceptions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // The StrictMode method is looked up by reflection, and any failure is only
                // logged, so sharing goes on either way.
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            File photo = new File(photoPath);
            Uri photoUri;
            // Below Android N a plain file URI is sent. From N on, the file is wrapped by
            // FileProvider under an authority made of the package name plus .provider, which has
            // to match a provider the app declares.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                photoUri = Uri.fromFile(photo);
            } else {
                photoUri = FileProvider.getUriForFile(getContext(), getContext()
                        .getApplicationContext().getPackageName() + ".provider", photo);
            }
            intent.putExtra(Intent.EXTRA_STREAM, photoUri);
            // This lets the app picked in the chooser read the content URI it is handed.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setTypeAndNormalize("image/jpeg");
            try {
                startActivity(Intent.createChooser(intent, Localiser.INSTANCE.stringForIdentifier(
                        "souvenir_share_title")));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context,
                        "There are no apps installed to which you can share this image",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * setupContentLayout looks up the photo view and all three buttons by id in this layout, so
     * they have to exist in it.
     */
    @Override
    public int getContentLayout() {
        return R.layout.activity_souvenir_review_photo;
    }
}
