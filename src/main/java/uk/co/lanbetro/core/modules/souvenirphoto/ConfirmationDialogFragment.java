/*
 * Asks the user to confirm a permission request and then acts on the answer. newInstance packs the
 * message, permission names, request code and refusal text into the arguments bundle, and
 * onCreateDialog reads them back to build an alert dialog. OK passes the permissions and code to
 * ActivityCompat.requestPermissions for the hosting activity, so the outcome arrives in that
 * activity's permission callback under the same code. Cancel only shows the refusal text as a
 * short toast.
 */
package uk.co.lanbetro.core.modules.souvenirphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import uk.co.lanbetro.core.localisation.Localiser;

public class ConfirmationDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_PERMISSIONS = "permissions";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_NOT_GRANTED_MESSAGE = "not_granted_message";

    /**
     * The values go into the arguments bundle rather than fields, so the dialog can be rebuilt
     * from them if the fragment is recreated. A null permissions array is stored as is and is only
     * rejected when OK is tapped.
     */
    public static ConfirmationDialogFragment newInstance(String message, final String[] permissions,
                                                         int requestCode, String notGrantedMessage) {
        ConfirmationDialogFragment it = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putStringArray(ARG_PERMISSIONS, permissions);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putString(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage);
        it.setArguments(args);
        return it;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is held final so that both button listeners can read the same bundle when tapped,
        // after this method has returned.
        final Bundle args = getArguments();
        String ok = Localiser.INSTANCE.stringForIdentifier("BaseOK");
        String cancel = Localiser.INSTANCE.stringForIdentifier("BaseCancel");
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After confirmation, try the requested permissions again.
                                String[] permissions = args.getStringArray(ARG_PERMISSIONS);
                                if (permissions == null) {
                                    throw new IllegalArgumentException();
                                }
                                // getInt returns 0 when no code was stored, so a dialog built
                                // without newInstance would request under code 0.
                                ActivityCompat.requestPermissions(getActivity(),
                                        permissions, args.getInt(ARG_REQUEST_CODE));
                            }
                        })
                .setNegativeButton(cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Activity activity = getActivity();
                                Toast.makeText(activity, args.getString(ARG_NOT_GRANTED_MESSAGE),
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                .create();
    }
}
