/*
 * Decides whether a trail may be opened, based on passwords carried in its badge groups and the
 * entries the user has saved for it in shared preferences. authorise either runs the callback at
 * once or shows a dialog. A correct entry is saved under the trail's key and the status is worked
 * out again, so an entry valid only at another time reopens the dialog showing its window. Wrong
 * entries reopen the dialog with an invalid message, and cancelling closes it without calling the
 * callback.
 */
package uk.co.lanbetro.core.modules.trails

import android.content.Context
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog

import java.text.SimpleDateFormat
import java.util.Locale

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

class PasswordProtectedTrail(private val context: Context) {

    /**
     * Runs onAllow at once when no password is needed or a saved entry is usable now; every other
     * outcome goes to the dialog, whose button handler may call onAllow later.
     */
    fun authorise(trail: TrailBundle, onAllow: () -> Unit) {
        val status = determineStatus(trail)
        when (status.result) {
            PasswordResultType.NO_PASSWORD_REQUIRED -> onAllow()
            PasswordResultType.NO_MATCHING_PASSWORD -> askForPassword(status, trail, onAllow)
            PasswordResultType.INVALID_PASSWORD -> askForPassword(status, trail, onAllow)
            PasswordResultType.PASSWORD_WRONG_DATE -> askForPassword(status, trail, onAllow)
            PasswordResultType.MATCHED -> onAllow()
        }
    }

    /**
     * Tries every saved entry against every valid trail password and returns MATCHED at the first
     * pair usable now. Entries that match only outside a password's window are collected so the
     * dialog can show it; for example, one saved entry matching a password valid only next week
     * gives PASSWORD_WRONG_DATE with that password listed.
     */
    private fun determineStatus(trail: TrailBundle): PasswordStatus {
        if (!isPasswordProtected(trail)) {
            return PasswordStatus(PasswordResultType.NO_PASSWORD_REQUIRED, null)
        }

        val passwords = TrailPassword.passwordsForTrail(trail)
        val enteredPasswords = enteredPasswords(trail)
        val wrongDatePasswords = arrayListOf<TrailPassword>()
        for (enteredPassword in enteredPasswords) {
            for (trailPassword in passwords) {
                if (trailPassword.canBeUsedNow(enteredPassword)) {
                    return PasswordStatus(PasswordResultType.MATCHED, null)
                } else if (trailPassword.matches(enteredPassword)) {
                    wrongDatePasswords.add(trailPassword)
                }
            }
        }

        return if (wrongDatePasswords.isEmpty()) {
            PasswordStatus(PasswordResultType.NO_MATCHING_PASSWORD, null)
        } else {
            PasswordStatus(PasswordResultType.PASSWORD_WRONG_DATE, wrongDatePasswords)
        }
    }

    private fun askForPassword(
        status: PasswordStatus,
        trail: TrailBundle,
        onAllow: () -> Unit
    ) {
        val input = EditText(context).apply {
            hint = Localiser.stringForIdentifier("TrailPasswordHint")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        val container = FrameLayout(context)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = Theme.getInstance().dpToPixels(context, 20)
        params.rightMargin = Theme.getInstance().dpToPixels(context, 20)
        input.layoutParams = params
        container.addView(input)

        val message = when (status.result) {
            PasswordResultType.NO_PASSWORD_REQUIRED -> Localiser.stringForIdentifier("TrailPasswordRequest")
            PasswordResultType.NO_MATCHING_PASSWORD -> Localiser.stringForIdentifier("TrailPasswordRequest")
            PasswordResultType.INVALID_PASSWORD -> Localiser.stringForIdentifier("TrailPasswordInvalidPassword")
            // Shows the window of the first wrong-date password with the pattern d/M/yy HH:mm in
            // the UK locale; with no list, the plain wrong-date text is used.
            PasswordResultType.PASSWORD_WRONG_DATE -> status.wrongDatePasswords?.get(0)?.let { password ->
                val formatString = Localiser.stringForIdentifier("TrailPasswordWrongDateFormat")!!
                val simpleDateFormat = SimpleDateFormat("d/M/yy HH:mm", Locale.UK)
                String.format(
                    formatString,
                    simpleDateFormat.format(password.validFrom!!),
                    simpleDateFormat.format(password.validTo!!)
                )
            } ?: Localiser.stringForIdentifier("TrailPasswordWrongDate")
            PasswordResultType.MATCHED -> Localiser.stringForIdentifier("TrailPasswordRequest")
        }

        AlertDialog.Builder(context)
            .setView(container)
            .setMessage(message)
            .setPositiveButton(Localiser.stringForIdentifier("TrailPasswordUse")) { _, _ ->
                val enteredPassword = input.text.toString().trim()
                // This only checks the text against the trail's valid passwords and ignores dates,
                // so the entry is saved even when its window is closed; determineStatus then
                // decides between opening the trail and reopening the dialog with the window.
                if (isPasswordCorrect(enteredPassword, trail)) {
                    storePassword(enteredPassword, trail)
                    val newStatus = determineStatus(trail)
                    if (newStatus.result == PasswordResultType.PASSWORD_WRONG_DATE) {
                        askForPassword(
                            PasswordStatus(
                                PasswordResultType.PASSWORD_WRONG_DATE,
                                newStatus.wrongDatePasswords
                            ),
                            trail,
                            onAllow
                        )
                    } else {
                        onAllow()
                    }
                } else {
                    // Each wrong entry opens a new dialog, so the user can retry until they
                    // cancel.
                    askForPassword(
                        PasswordStatus(PasswordResultType.INVALID_PASSWORD, null),
                        trail,
                        onAllow
                    )
                }
            }
            .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
            .show()
    }

    private fun isPasswordCorrect(password: String, trail: TrailBundle): Boolean {
        return TrailPassword.passwordsForTrail(trail).mapNotNull { it.password }.contains(password)
    }

    private fun storePassword(password: String, trail: TrailBundle) {
        val prefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        // Copies the saved set before adding, since a set returned by getStringSet should not be
        // modified, and keeps earlier entries so they stay usable.
        val currentPasswords = enteredPasswords(trail).toMutableSet()
        currentPasswords.add(password)
        prefs.edit().putStringSet(prefKey(trail), currentPasswords).apply()
    }

    private fun enteredPasswords(trail: TrailBundle): Set<String> {
        val prefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        // Gives an empty set when nothing has been saved for this trail yet.
        return prefs.getStringSet(prefKey(trail), mutableSetOf()) ?: emptySet()
    }

    private fun isPasswordProtected(trail: TrailBundle): Boolean {
        return TrailPassword.hasPassword(trail)
    }

    /**
     * Keys saved entries by bundle id, keeping each trail's entries apart.
     */
    private fun prefKey(trail: TrailBundle): String {
        return enteredPasswordsPref + "_" + trail.bundleId
    }

    companion object {
        private const val prefs = "PasswordProtectedTrail"
        private const val enteredPasswordsPref = "enteredPasswordsPref"
    }
}
