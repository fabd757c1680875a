/*
 * Builds the question form: the user writes a question in a separate text editor, attaches a photo
 * from the camera or gallery, and sends both through an email app. Camera use first passes a
 * permission check, and a grant, forwarded by the host activity, re-enters takePhotoTapped. The
 * editor, camera and gallery screens are started through the activity with request codes.
 * onActivityResult matches those codes to update the shared state: the question text, the photo
 * Uri and whether a photo was chosen. emailTapped reads that state to block blank questions and to
 * confirm sending without a photo.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.souvenirphoto.ConfirmationDialogFragment;
import uk.co.lanbetro.core.modules.texteditor.TextEditorActivity;
import uk.co.lanbetro.core.modules.texteditor.TextEditorFragment;
import uk.co.lanbetro.core.theme.Theme;

public class ExpertAskQuestionFragment extends BaseFragment {

    /**
     * Code for the camera permission request, matched only in onRequestPermissionsResult, so it
     * stays apart from the activity-result codes below even though REQUEST_IMAGE_CAPTURE has the
     * same value.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private TextView mQuestion;
    private Button mPhotoButton;
    private Button mEmailButton;

    /**
     * Activity-result codes that onActivityResult uses to tell camera, gallery, email and text
     * editor results apart.
     */
    private static int REQUEST_IMAGE_CAPTURE = 1;
    private static int REQUEST_IMAGE_FROM_GALLERY = 2;
    private static int REQUEST_SEND_EMAIL = 3;
    private static int REQUEST_EDIT_TEXT = 4;
    private static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Null until a camera or gallery result comes back OK; sendEmail attaches it only when it is
     * set.
     */
    private Uri mSelectedPhotoUri;
    /**
     * Set when any photo result succeeds and never cleared here; it decides whether emailTapped
     * asks the user to confirm sending without a photo.
     */
    private boolean mPhotoTaken;
    /**
     * Null until the text editor returns OK, and it may then hold blank text, which emailTapped
     * rejects after trimming.
     */
    private String mQuestionText;
    private boolean mPermissionDeniedToUseCamera;

    @Override
    public int getContentLayout() {
        return R.layout.activity_ask_expert_question;
    }

    @Override
    public void setupContentLayout(View view, Bundle savedInstanceState) {

        // Every label, colour and font on this screen is looked up in the theme by key, so a
        // missing key affects only that element's look or text.
        Theme theme = Theme.getInstance();

        ImageView askExpertImage = view.findViewById(R.id.askExpertImage);
        theme.applyTintToImage("general.ui_screen_heading_text_color", askExpertImage);

        final TextView heading = view.findViewById(R.id.textView);
        theme.setFont("general.ui_screen_heading_text_font", heading);
        String headingText = Theme.getInstance().getString("modules.ask_expert.heading");
        heading.setText(headingText);
        theme.applyColorToTextView("general.ui_screen_heading_text_color", heading);

        mQuestion = view.findViewById(R.id.question);
        theme.setFont("general.ui_screen_body_text_font", mQuestion);
        mQuestion.setText(Theme.getInstance().getString("modules.ask_expert.body_placeholder"));
        theme.applyColorToTextView("general.ui_screen_body_text_color", mQuestion);

        mPhotoButton = view.findViewById(R.id.photoButton);
        theme.applyColorsToView("general.ui_button_secondary_normal_color", "general.ui_button_secondary_highlighted_color", mPhotoButton);
        mPhotoButton.setTextColor(Theme.getInstance().getColor("general.ui_button_secondary_text_color"));
        mPhotoButton.setText(Theme.getInstance().getString("modules.ask_expert.photo_button"));
        theme.setFont("general.ui_button_primary_font", mPhotoButton);

        mEmailButton = view.findViewById(R.id.emailButton);
        mEmailButton.setText(Theme.getInstance().getString("modules.ask_expert.email_button"));
        mEmailButton.setTextColor(Theme.getInstance().getColor("general.ui_button_primary_text_color"));
        theme.setFont("general.ui_button_primary_font", mEmailButton);
        theme.applyColorsToView("general.ui_button_primary_normal_color", "general.ui_button_primary_highlighted_color", mEmailButton);

        mPhotoButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                takePhotoTapped(view);
            }
        });

        mEmailButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                emailTapped(view);
            }
        });

        // Button images are added only when the theme does not ask for text-only buttons.
        if (!theme.getBoolean("modules.ask_expert.text_only_buttons")) {
            addImagesToButton(mPhotoButton, R.drawable.photo, R.drawable.button_go);
            addImagesToButton(mEmailButton, 0, R.drawable.button_go);
        }


        // Tapping the question text opens the full-screen editor rather than editing in place.
        mQuestion.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                editQuestionTapped(view);
            }
        });

        askExpertImage = view.findViewById(R.id.askExpertImage);
        Theme.getInstance().applyTintToImage("general.ui_ios_accent_tint_views", askExpertImage);

        // The title is set on the hosting activity, not on this fragment.
        getActivity().setTitle(Theme.getInstance().getString("modules.ask_expert.title"));
    }

    /**
     * There are three cases. If permission is already granted, the camera-or-gallery choice is
     * shown. If the system says an earlier denial should be explained, a confirmation dialog
     * carrying the permission and request code is shown. Otherwise the system prompt appears. The
     * view argument is never read, so the grant path can call this with null.
     */
    public void takePhotoTapped(android.view.View view) {

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager
                .PERMISSION_GRANTED) {
            //Already have permission

            showTakePhotoAlert();

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

            ConfirmationDialogFragment.newInstance(
                    Localiser.INSTANCE.stringForIdentifier("expert_camera_permission_confirmation"),
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION,
                    Localiser.INSTANCE.stringForIdentifier("expert_camera_permission_not_granted"))
                    .show(getActivity().getSupportFragmentManager(), FRAGMENT_DIALOG);

        } else {
            // No permission yet, so request it:
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Offers Cancel, pick from gallery, or take with the camera; Cancel has no listener, so it
     * only dismisses the dialog.
     */
    private void showTakePhotoAlert() {
        new AlertDialog.Builder(getActivity())
                .setTitle(Localiser.INSTANCE.stringForIdentifier("expert_take_photo_title"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("expert_take_photo_body"))
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("expert_choose_from_photos"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chooseExistingPhoto();
                    }
                })
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("expert_take_photo_using_camera"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takePhoto();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {

            // Exactly one permission is requested. The empty arrays a cancelled request returns
            // count as not granted; any other array length throws.
            if (grantResults.length == 0 || (permissions.length == 1 &&
                    grantResults.length == 1)) {

                // After a grant, re-entering takePhotoTapped now takes its first branch and shows
                // the photo source choice.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    takePhotoTapped(null);

                } else {

                    // The denial is recorded and reported with a short toast; no new request is
                    // made here.
                    mPermissionDeniedToUseCamera = true;
                    Toast.makeText(getContext(), Localiser.INSTANCE.stringForIdentifier("expert_camera_permission_not_granted"), Toast.LENGTH_SHORT).show();
                }

            } else {
                throw new RuntimeException("Error on requesting camera permission");
            }
        }
    }

    /**
     * The camera app is asked to write the full-size image into the shared expert.jpg file rather
     * than return a thumbnail. If no app handles capture, the tap does nothing and no result
     * arrives.
     */
    private void takePhoto() {
        Intent getPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        getPicture.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());

        try {
            getActivity().startActivityForResult(getPicture, REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            // No camera app available; ignored
        }
    }

    private void chooseExistingPhoto() {

        Intent getPictureIntent = new Intent();
        getPictureIntent.setType("image/*");
        // EXTRA_OUTPUT is set as for the camera, but a picked image comes back as the result
        // intent's data, which onActivityResult prefers.
        getPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
        getPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Ensure that there's an activity to pick an image
        if (getPictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The chooser title comes from the localiser; when no picker app resolves, the tap
            // does nothing.
            getActivity().startActivityForResult(Intent.createChooser(getPictureIntent,
                    Localiser.INSTANCE.stringForIdentifier("expert_select_photo")),
                    REQUEST_IMAGE_FROM_GALLERY);
        }
    }

    public void emailTapped(android.view.View view) {

        // Null (no edit yet) and whitespace-only text both trim to empty; for example, "   "
        // becomes "" and shows the must-write alert.
        String questionText = mQuestionText != null ? mQuestionText.trim() : "";

        if (questionText.equals("")) {
            quickAlert(Localiser.INSTANCE.stringForIdentifier("expert_must_write_question"));
            return;
        }

        // Without a photo, the email goes out only after the user confirms; Cancel leaves the form
        // unchanged.
        if (!mPhotoTaken) {
            //Ask the user to confirm sending without a photo

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(Localiser.INSTANCE.stringForIdentifier("expert_send_without_image_question"));
            builder.setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null);
            builder.setPositiveButton(Localiser.INSTANCE.stringForIdentifier("expert_send"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendEmail();
                }
            });
            builder.show();
        } else {
            sendEmail();
        }
    }

    public void editQuestionTapped(android.view.View view) {

        // Opens the text editor seeded with the current question, which is null before the first
        // edit, and asks it to hide its colour option; the edited text comes back under
        // REQUEST_EDIT_TEXT.
        Intent i = new Intent(getActivity(), TextEditorActivity.class);
        i.putExtra(TextEditorFragment.EXTRA_TEXT, mQuestionText);
        i.putExtra(TextEditorFragment.EXTRA_HIDE_COLOR, true);
        getActivity().startActivityForResult(i, REQUEST_EDIT_TEXT);
    }

    private Uri getImageUri() {

        File file = new File(getActivity().getExternalFilesDir(null), "expert.jpg");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        } else {
            return FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        if (requestCode == REQUEST_IMAGE_CAPTURE ||
                requestCode == REQUEST_IMAGE_FROM_GALLERY) {

            if (resultCode == Activity.RESULT_OK) {

                // A gallery pick returns its Uri as the intent data. The camera, given
                // EXTRA_OUTPUT, usually returns no data, so the Uri of the file it wrote is used
                // instead.
                if ((imageReturnedIntent != null) && (imageReturnedIntent.getData() != null)) {
                    mSelectedPhotoUri = imageReturnedIntent.getData();
                } else {
                    mSelectedPhotoUri = getImageUri();
                }
                // The label switches to retake and the flag stays set, so later emailTapped calls
                // skip the no-photo confirmation.
                mPhotoButton.setText(Localiser.INSTANCE.stringForIdentifier("expert_retake_photo"));
                mPhotoTaken = true;
            }

        } else if (requestCode == REQUEST_EDIT_TEXT) {
            if (resultCode == Activity.RESULT_OK) {
                mQuestionText = imageReturnedIntent.getStringExtra(TextEditorFragment.EXTRA_TEXT);

                // Blank text shows the write-your-question prompt in the view, while the blank
                // text itself stays stored in mQuestionText.
                if (mQuestionText.trim().equals("")) {
                    mQuestion.setText(Localiser.INSTANCE.stringForIdentifier("expert_write_your_question"));
                } else {
                    mQuestion.setText(mQuestionText);
                }
            }
        } else if (requestCode == REQUEST_SEND_EMAIL) {

            emailSent(resultCode == Activity.RESULT_OK);
        }
    }

    private void emailSent(boolean success) {
    }

    /**
     * Builds a send intent with the optional photo as a stream attachment, the message body, a
     * subject and one recipient from the theme, then lets the user pick the app through a chooser.
     */
    private void sendEmail() {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        if (mSelectedPhotoUri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, mSelectedPhotoUri);
        }

        // The body is the localised opening, a blank line, then the question; an opening "Hello"
        // and question "Is this safe?" give "Hello\n\nIs this safe?".
        String message = String.format("%s\n\n%s", Localiser.INSTANCE.stringForIdentifier("expert_email_body_start"), mQuestionText);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Theme.getInstance().getString("modules.ask_expert.email_subject"));
        // EXTRA_EMAIL expects an array of addresses; here it holds one entry.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{Theme.getInstance().getString("modules.ask_expert.email_address")});

        startActivityForResult(Intent.createChooser(emailIntent, Localiser.INSTANCE.stringForIdentifier("expert_choose_email_app")), REQUEST_SEND_EMAIL);

        emailSent(true);
    }
}
