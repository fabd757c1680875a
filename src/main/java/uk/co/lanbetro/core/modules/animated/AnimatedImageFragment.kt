/*
 * Plays a GIF read from an asset over a live camera preview, with a close button that finishes the
 * activity. The asset name comes from the ARG_IMAGE_NAME argument. Views are bound in
 * setupContentLayout, the animation runs from onStart to onStop, and the camera runs from onResume
 * to onPause. Camera permission is checked on each resume until the user denies it, after which
 * the preview stays off for this fragment instance.
 */
package uk.co.lanbetro.core.modules.animated

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.felipecsl.gifimageview.library.GifImageView
import com.google.android.cameraview.CameraView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.souvenirphoto.ConfirmationDialogFragment
import uk.co.lanbetro.core.utils.AssetReader

class AnimatedImageFragment : BaseFragment() {

    companion object {
        const val REQUEST_CAMERA_PERMISSION = 1
        const val FRAGMENT_DIALOG = "dialog"
        const val ARG_IMAGE_NAME = "IMAGE_NAME"
    }

    private var permissionDeniedToUseCamera = false

    private lateinit var cameraView: CameraView
    private lateinit var imageView: GifImageView

    override fun getContentLayout(): Int = R.layout.activity_animated

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Both views are lateinit and assigned only below, so the later lifecycle methods rely on
        // this method having run to the end.
        context ?: return
        contentView ?: return

        contentView.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            activity?.finish()
        }

        cameraView = contentView.findViewById(R.id.cameraView)
        cameraView.addCallback(cameraCallback)
        imageView = contentView.findViewById(R.id.imgGif)

        setupAnimation()
    }

    private fun setupAnimation() {
        val context = context ?: return

        // Without the argument no bytes are given to the view.
        arguments?.getString(ARG_IMAGE_NAME)?.also { image ->
            val bytes = AssetReader.readFileAsBytes(context, image)
            imageView.setBytes(bytes)
        }
    }

    override fun onStart() {
        super.onStart()
        imageView.startAnimation()
    }

    override fun onStop() {
        super.onStop()
        imageView.stopAnimation()
    }

    override fun onResume() {
        super.onResume()
        val context = context ?: return
        val activity = activity ?: return

        // Once a request has been denied, no further prompt is made and the camera stays stopped.
        if (!permissionDeniedToUseCamera) {
            // Request permission to use camera
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraView.start()
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                ConfirmationDialogFragment.newInstance(
                        Localiser.stringForIdentifier("fader_camera_permission_confirmation"),
                        arrayOf(Manifest.permission.CAMERA),
                        REQUEST_CAMERA_PERMISSION,
                        Localiser.stringForIdentifier("fader_camera_permission_not_granted")
                ).show(activity.supportFragmentManager, FRAGMENT_DIALOG)
            } else {
                // The result goes to the host activity, which has to forward it to
                // onRequestPermissionsResult below.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            }
        }
    }

    override fun onPause() {
        cameraView.stop()
        super.onPause()
    }

    // CUSTOM LOGIC /////////////////////////////////////////////////////////////////////

    private val cameraCallback = object : CameraView.Callback() {
        // This flag belongs to the single callback object, so the extra start after the first
        // capture session happens once per fragment instance, not once per resume.
        var cameraRestarted = false

        override fun onCaptureSessionStarted(cameraView: CameraView?) {
            super.onCaptureSessionStarted(cameraView)
            if (!cameraRestarted) {
                cameraRestarted = true
                cameraView?.start()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val context = context ?: return

        when(requestCode) {
            REQUEST_CAMERA_PERMISSION -> {
                // An interrupted request delivers empty results and is asked again on the next
                // onResume. Exactly one permission is requested, so any other shape of result throws.
                if (permissions.isEmpty() || grantResults.isEmpty()) {
                    return
                }
                if ((permissions.size != 1) || (grantResults.size != 1)) {
                    throw RuntimeException("Error on requesting camera permission")
                }
                // A grant needs no action here, because the check in onResume starts the camera
                // the next time it runs.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Without this flag the next onResume would ask again straight after each
                    // refusal.
                    permissionDeniedToUseCamera = true
                    Toast.makeText(context, Localiser.stringForIdentifier("fader_camera_permission_not_granted"), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
