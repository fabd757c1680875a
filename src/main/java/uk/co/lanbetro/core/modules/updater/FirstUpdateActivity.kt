package uk.co.lanbetro.core.modules.updater

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.modules.language.LanguageSelector
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity
import uk.co.lanbetro.core.theme.Theme

/**
 * The launcher. While no content has been downloaded yet it sends the user to onboarding, or
 * straight to the initial update, after asking for a language if none is chosen yet; otherwise
 * to MainActivity. A failed initial update comes back here, so the first download is offered again.
 */
class FirstUpdateActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val registry = PreferencesBundleRegistry(this)
        registry.load()

        val languageSelector = LanguageSelector(this)
        if (registry.isFirstUpdateRequired && languageSelector.languageSelectorAvailable() && !languageSelector.languageSet()) {
            languageSelector.presentUi(this) { goOn(registry) }
        } else {
            goOn(registry)
        }
    }

    private fun goOn(registry: PreferencesBundleRegistry) {
        val intent = if (!registry.isFirstUpdateRequired) {
            Intent(this, MainActivity::class.java)
        } else if (Theme.getInstance().getBoolean("modules.onboarding.enabled")) {
            Intent(this, OnboardingActivity::class.java)
        } else {
            Intent(this, UpdaterActivity::class.java).putExtra(UpdaterFragment.ARG_INITIAL_UPDATE, true)
        }
        startActivity(intent)
        finish()
    }
}
