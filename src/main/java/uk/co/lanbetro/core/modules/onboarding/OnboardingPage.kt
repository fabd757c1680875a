/*
 * Holds one onboarding screen's text and options, read from prefixed theme keys. Only useAltBody
 * can change after construction; it switches to the alternate body.
 */
package uk.co.lanbetro.core.modules.onboarding

import java.net.URL

data class OnboardingPage(
    val type: OnboardingPageType,
    val prefix: String,
    val title: String,
    val body: String,
    val altBody: String?,
    val button: String,
    val showLogo: Boolean,
    val infoButton: String?,
    val iconName: String?,
    val infoURL: URL?,
    val infoNotes: String?,
    val optionText: String?,
    val optionDefault: Boolean,
    var useAltBody: Boolean = false
)
