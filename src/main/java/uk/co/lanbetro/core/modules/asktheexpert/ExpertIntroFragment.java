/*
 * Shows the introduction screen and puts a privacy prompt in front of the question form. The Next
 * button opens ExpertAskQuestionActivity directly when the theme has no privacy message or when an
 * earlier consent is stored in the ExpertPrefs shared preferences. Otherwise a dialog offers to
 * view the terms, consent or cancel. Consent saves the flag before opening the form, so later taps
 * skip the dialog.
 */
package uk.co.lanbetro.core.modules.asktheexpert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.IntentBuilderKt;

public class ExpertIntroFragment extends BaseFragment {

    /**
     * Private preferences file that holds the consent flag; the flag persists across launches.
     */
    private static final String PREFS = "ExpertPrefs";

    /**
     * Theme singleton captured when the fragment is constructed and used for the text, colours and
     * fonts below.
     */
    private Theme theme = Theme.getInstance();
    private static final String PREF_ACCEPTED_PRIVACY_TERMS = "PREF_ACCEPTED_PRIVACY_TERMS";

    @Override
    public int getContentLayout() {
        return R.layout.activity_ask_expert_intro;
    }

    @Override
    public void setupContentLayout(View view, Bundle savedInstanceState) {

        Button nextButton = view.findViewById(R.id.button);
        theme.applyColorsToView("general.ui_button_primary_normal_color", "general.ui_button_primary_highlighted_color", nextButton);
        nextButton.setTextColor(theme.getColor("general.ui_button_primary_text_color"));
        theme.setFont("general.ui_button_primary_font", nextButton);

        nextButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                handleUserAcceptOfPrivacyTerms();
            }
        });

        ImageView askExpertImage = view.findViewById(R.id.askExpertImage);
        theme.applyTintToImage("general.ui_ios_accent_tint_views", askExpertImage);

        TextView instructions = view.findViewById(R.id.instructions);
        instructions.setText(theme.getString("modules.ask_expert.intro"));
        theme.setFont("general.ui_screen_body_text_font", instructions);

        // The title is set only when the theme defines one; otherwise whatever title is already
        // showing stays.
        if (theme.has("modules.ask_expert.title")) {
            setTitle(theme.getString("modules.ask_expert.title"));
        }

    }

    /**
     * The order matters: a missing privacy message skips both the stored flag and the dialog, even
     * if consent was never given.
     */
    private void handleUserAcceptOfPrivacyTerms() {

        if (!theme.has("modules.ask_expert.privacy_message")) {
            proceedToForm();
            return;
        }

        final SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean userAcceptedPrivacyTerms = prefs.getBoolean(PREF_ACCEPTED_PRIVACY_TERMS, false);

        if (userAcceptedPrivacyTerms) {
            proceedToForm();
            return;
        }

        // AlertDialog buttons dismiss the dialog, so after viewing the terms the user must tap
        // Next again to consent; Cancel only dismisses.
        new AlertDialog.Builder(getContext())
                .setMessage(theme.getString("modules.ask_expert.privacy_message"))
                .setNeutralButton(theme.getString("modules.ask_expert.privacy_view_terms"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showTerms();
                    }
                })
                .setPositiveButton(theme.getString("modules.ask_expert.privacy_consent"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // apply writes the flag to disk asynchronously, but the in-memory
                        // preferences return true at once, so a quick second tap already skips the
                        // dialog.
                        prefs.edit().putBoolean(PREF_ACCEPTED_PRIVACY_TERMS, true).apply();
                        proceedToForm();
                    }
                })
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
                .show();
    }

    private void proceedToForm() {
        Intent askIntent = new Intent(getActivity(), ExpertAskQuestionActivity.class);
        startActivity(askIntent);
    }

    private void showTerms() {

        // Opens the privacy URL taken from the theme through the shared URL handler.
        String url = theme.getString("modules.ask_expert.privacy_url");
        IntentBuilderKt.handleUrl(getActivity(), false, url, null, null, null);
    }
}
