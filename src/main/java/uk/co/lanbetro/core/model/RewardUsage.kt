/*
 * Says whether a reward can be redeemed once or without limit.
 */
package uk.co.lanbetro.core.model

enum class RewardUsage {
    ONCE,
    UNLIMITED
}
