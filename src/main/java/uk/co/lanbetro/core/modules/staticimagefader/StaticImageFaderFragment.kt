/*
 * Shows two images from one page bundle and cross-fades between them. On resume it starts a loop
 * of paired alpha animators that swap the images' roles each cycle. Tapping the second image stops
 * the loop and shows a slider whose position sets both alphas directly. Continue restarts the loop
 * from the current alphas. autoAnimationPlaying and currentAnimations are the shared state: the
 * loop starts a new cycle only while the flag is set, and pausing or showing the controls cancels
 * whatever is in the list.
 */
package uk.co.lanbetro.core.modules.staticimagefader

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class StaticImageFaderFragment : BaseFragment() {

    companion object {
        /**
         * Argument keys. All three must be present, or populateImages returns early and the image
         * views stay empty.
         */
        const val BUNDLE_ID = "BUNDLE_ID"
        const val IMAGE1 = "IMAGE1_PATH"
        const val IMAGE2 = "IMAGE2_PATH"
    }

    private val theme = Theme.getInstance()

    private lateinit var controls: LinearLayout
    private lateinit var image1: ImageView
    private lateinit var image2: ImageView
    private lateinit var seekBar: SeekBar
    /**
     * Set by fadeImages and cleared by onPause and showControls. The end listener starts the next
     * cycle only while this is true.
     */
    private var autoAnimationPlaying = false
    /**
     * The two animators of the cycle now running, kept so they can be cancelled.
     */
    private var currentAnimations: List<ObjectAnimator> = listOf()

    // SET ANIMATION SCALE
    private fun overrideAnimationScale(context: Context) {
        val overrideScaleFix = AnimationFix()
        overrideScaleFix.applyFix(context)
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume before the loop starts. Context is null when the fragment is
        // detached, and then this step is skipped.
        context?.let { overrideAnimationScale(it) }
        // Skipping when the flag is already set keeps a second loop from starting on top of a
        // running one.
        if (!autoAnimationPlaying) {
            hideControls()
            startAnimation()
        }
    }

    override fun onPause() {
        // The flag is cleared before cancelling because cancel also fires onAnimationEnd, which
        // would otherwise start the next cycle.
        autoAnimationPlaying = false
        currentAnimations.forEach { it.cancel() }
        currentAnimations = listOf()
        super.onPause()
    }

    override fun getContentLayout(): Int {
        return R.layout.activity_static_image_fader
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) return
        controls = contentView.findViewById(R.id.lyt_controls)
        image1 = contentView.findViewById(R.id.img_first)
        image2 = contentView.findViewById(R.id.img_second)
        seekBar = contentView.findViewById(R.id.sli_seek_bar)
        seekBar.max = 100
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 0..100 maps image1's alpha from 1 down to 0, and image2 gets the
                // remainder, so the two alphas always sum to 1. For example, progress 30 gives
                // alphas 0.7 and 0.3.
                image1.alpha = 1 - ((progress.toFloat()) / 100)
                image2.alpha = 1 - image1.alpha
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        // A tap on the second image interrupts the loop and opens the slider.
        image2.setOnClickListener { showControls() }
        val close = contentView.findViewById<ImageButton>(R.id.btn_close_fader)
        close.setOnClickListener { activity?.finish() }
        val continue_ = contentView.findViewById<ImageButton>(R.id.btn_continue)
        // Hides the controls and restarts the loop from the alphas the slider left, not from the
        // initial state.
        continue_.setOnClickListener {
            hideControls()
            startAnimation()
        }
        // thematics
        val tintColour: Int = if (theme.has("modules.page.image_fader_controls_tint")) {
            theme.getColor("modules.page.image_fader_controls_tint")
        } else {
            theme.getColor("colors.primary")
        }
        listOf(close, continue_).forEach {
            theme.applyTintToImageButton(tintColour, it)
        }
        seekBar.progressTintList = ColorStateList.valueOf(tintColour)
        seekBar.thumbTintList = ColorStateList.valueOf(tintColour)
        if (theme.has("modules.page.image_fader_bar_tint")) {
            seekBar.progressBackgroundTintList = ColorStateList.valueOf(theme.getColor("modules.page.image_fader_bar_tint"))
        }
        populateImages()
    }

    // FUNCTIONS

    private fun populateImages() {
        // Any missing context, argument or key returns early and leaves the image views unset.
        val context = context ?: return
        val arguments = arguments ?: return
        val bundleId = arguments.getString(BUNDLE_ID) ?: return
        val image1Path = arguments.getString(IMAGE1) ?: return
        val image2Path = arguments.getString(IMAGE2) ?: return
        // The bundle type is page when the id starts with "page", and place otherwise. The
        // non-null cast throws if getBundle returns null.
        val bundle = LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", if (bundleId.startsWith("page")) "page" else "place", PageBundle::class.java) as PageBundle
        image1.setImageBitmap(BitmapFactory.decodeFile(bundle.getImagePath(image1Path).path))
        // Initial state: the first image is fully visible and the second is hidden, which matches
        // slider position 0.
        image1.alpha = 1f
        image2.setImageBitmap(BitmapFactory.decodeFile(bundle.getImagePath(image2Path).path))
        image2.alpha = 0f
        val density = context.resources.displayMetrics.density
        for (imageView in arrayOf(image1, image2)) {
            imageView.cameraDistance = density
        }
    }

    // AUTOMATIC ANIMATION
    private fun startAnimation() {
        fadeImages(image1, image2)
    }

    /**
     * Fades foregroundView in and backgroundView out over 4 s after a 1 s delay, both linear,
     * starting from their current alphas. When the fade-out ends and the loop is still on, it
     * calls itself with the roles swapped, so each cycle takes 5 s and the direction alternates.
     */
    private fun fadeImages(backgroundView: ImageView, foregroundView: ImageView) {
        autoAnimationPlaying = true
        // ANIMATOR TO BRING IN FOREGROUND IMAGE
        val mediaPlayerAnimator = ObjectAnimator.ofFloat(foregroundView, "alpha", foregroundView.alpha, 1f)
        mediaPlayerAnimator.startDelay = 1000
        mediaPlayerAnimator.duration = 4000
        mediaPlayerAnimator.interpolator = LinearInterpolator()
        // ANIMATOR TO FADE OUT BACKGROUND IMAGE
        val remoteAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", backgroundView.alpha, 0f)
        remoteAnimator.startDelay = 1000
        remoteAnimator.duration = 4000
        remoteAnimator.interpolator = LinearInterpolator()
        // Only the fade-out animator has a listener. Both animators share the same delay and
        // duration, so its end marks the end of the cycle.
        remoteAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                if (autoAnimationPlaying) {
                    fadeImages(foregroundView, backgroundView)
                }
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        // Stored before starting, so a later cancel reaches this cycle's animators.
        currentAnimations = listOf(mediaPlayerAnimator, remoteAnimator)
        mediaPlayerAnimator.start()
        remoteAnimator.start()
    }

    // HELPER FUNCTIONS
    private fun showControls() {
        // The flag is cleared before cancelling so that the onAnimationEnd fired by the cancel
        // does not start another cycle.
        autoAnimationPlaying = false
        controls.visibility = View.VISIBLE
        currentAnimations.forEach { it.cancel() }
        currentAnimations = listOf()
        // The slider is set from image2's alpha so the handle matches the frozen fade. For
        // example, alpha 0.427 gives progress 42. When this changes the progress, the listener
        // sets image1 to 0.58 and image2 to 0.42.
        seekBar.progress = (image2.alpha * 100.0).toInt()
    }

    private fun hideControls() {
        controls.visibility = View.GONE
    }
}
