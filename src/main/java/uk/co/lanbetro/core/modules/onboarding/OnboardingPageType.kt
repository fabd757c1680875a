/*
 * Kinds of onboarding page; the three permission kinds can be filtered out.
 */
package uk.co.lanbetro.core.modules.onboarding

enum class OnboardingPageType {
    Info,
    Location,
    Storage,
    Notifications
}
