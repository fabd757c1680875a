/*
 * Shows a dialog with a grid of buttons, each tied to a fixed colour. Tapping a button reports
 * that colour to the listener and closes the dialog. onCreateDialog removes the title and hides
 * the soft keyboard; onCreateView makes the window background transparent and wires up the
 * buttons. The listener must be set before any button is tapped.
 */
package uk.co.lanbetro.core.activities.postcard;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import uk.co.lanbetro.core.R;

public class ColourPickerDialog extends androidx.fragment.app.DialogFragment {

    public interface ColourDialogListener {
        public void onColourSelected(DialogFragment dialog, int colour);
    }

    /**
     * Child i of the grid layout maps to COLOURS[i], so the layout must have no more children than
     * the ten entries here. All values are ARGB with full alpha.
     */
    public static int[] COLOURS = {

            0xFF7ACF1E,
            0xFFFFDE00,
            0xFFFF9B0D,
            0xFFFE1E1E,
            0xFF5F25BF,
            0xFF2E99C1,
            0xFFEF4896,
            0xFF8A8A8A,
            0xFF000000,
            0xFFFFFFFF,
    };

    private ColourDialogListener mListener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Clears the default dialog background so that only the inflated grid is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        GridLayout view = (GridLayout) inflater.inflate(R.layout.dialog_colour_picker, container, false);
        for(int i = 0; i < view.getChildCount(); i++) {
            // Every child of the grid is cast to ImageButton, so the layout must contain only
            // image buttons.
            ImageButton button = (ImageButton) view.getChildAt(i);
            // A final copy for each button lets the click listener keep its own colour.
            final int colour = COLOURS[i];
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mListener must have been set through setColourDialogListener, or this call
                    // fails on null.
                    mListener.onColourSelected(ColourPickerDialog.this, colour);
                    dismiss();
                }
            });
        }
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    public void setColourDialogListener(ColourDialogListener listener) {
        mListener = listener;
    }



}
