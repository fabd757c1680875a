package uk.co.lanbetro.core.modules.staticimagefader

import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings

/**
 * With the device's animator duration scale at 0 (animations off) every ObjectAnimator ends at
 * once, so the fader would jump straight to its last image. This puts the app's scale back to 1.
 */
class AnimationFix {

    fun applyFix(context: Context) {
        val scale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        if (scale == 0f) {
            try {
                // Hidden API, so it is reached by reflection
                ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, 1f)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
