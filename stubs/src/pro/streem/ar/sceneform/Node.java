// Stand-in for the unserved Sceneform (Streem fork) library: only the members this app calls.
// Nothing is drawn: a node keeps its renderable, its place in the tree and its transform.
package pro.streem.ar.sceneform;

import android.view.MotionEvent;

import pro.streem.ar.sceneform.math.Quaternion;
import pro.streem.ar.sceneform.math.Vector3;
import pro.streem.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {

    public interface OnTapListener {
        void onTap(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    NodeParent parent;
    private Vector3 localPosition = new Vector3();
    private Quaternion localRotation = new Quaternion();
    private Renderable renderable;
    private OnTapListener onTapListener;

    public final NodeParent getParent() {
        return parent;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    /** The host's part: the person taps the node where it shows on screen (no hit test or event). */
    public void performTap() {
        if (onTapListener != null) onTapListener.onTap(null, null);
    }

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = new Vector3(position);
    }

    public Quaternion getLocalRotation() {
        return new Quaternion(localRotation.x, localRotation.y, localRotation.z, localRotation.w);
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = new Quaternion(rotation.x, rotation.y, rotation.z, rotation.w);
    }

    /** The parent node's world position plus the local position turned by its world rotation. */
    public Vector3 getWorldPosition() {
        if (!(parent instanceof Node)) return getLocalPosition();
        Node p = (Node) parent;
        return Vector3.add(p.getWorldPosition(), Quaternion.rotateVector(p.getWorldRotation(), localPosition));
    }

    public void setWorldPosition(Vector3 position) {
        if (!(parent instanceof Node)) {
            setLocalPosition(position);
            return;
        }
        Node p = (Node) parent;
        localPosition = Quaternion.rotateVector(p.getWorldRotation().inverted(),
                Vector3.subtract(position, p.getWorldPosition()));
    }

    Quaternion getWorldRotation() {
        if (!(parent instanceof Node)) return getLocalRotation();
        return Quaternion.multiply(((Node) parent).getWorldRotation(), localRotation);
    }
}
