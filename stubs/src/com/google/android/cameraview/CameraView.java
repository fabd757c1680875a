// Stand-in for the unserved Google CameraView library (the fork with setDisableCamera2 and
// onCaptureSessionStarted): only the members this app calls. There is no camera: start/stop
// open and close a pretend camera, and takePicture hands over a small JPEG made here, or the one
// the host set with setPicture.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CameraView extends FrameLayout {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    public abstract static class Callback {
        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }

        public void onCaptureSessionStarted(CameraView cameraView) {
        }
    }

    private final ArrayList<Callback> callbacks = new ArrayList<>();
    private boolean cameraOpened;
    private boolean autoFocus = true;
    private boolean disableCamera2;
    private int facing = FACING_BACK;
    private byte[] picture;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    /** Opens the camera and starts the preview session. */
    public void start() {
        cameraOpened = true;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCaptureSessionStarted(this);
        }
    }

    public void stop() {
        cameraOpened = false;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setDisableCamera2(boolean disableCamera2) {
        this.disableCamera2 = disableCamera2;
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /** The host's part: the JPEG the camera takes next, as a real camera would hand it over. */
    public void setPicture(byte[] jpeg) {
        picture = jpeg;
    }

    /**
     * With the camera open, gives every callback the picture the host set, else a 64x48 grey JPEG;
     * otherwise does nothing.
     */
    public void takePicture() {
        if (!cameraOpened) return;
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] data = picture != null ? picture : jpeg.toByteArray();
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onPictureTaken(this, data);
        }
    }
}
