// Stand-in for the unserved Sceneform (Streem fork) library: only the members this app calls.
package pro.streem.ar.sceneform.ux;

/** Tracks whether the "move your phone" hint would be shown; there is no hint view. */
public class PlaneDiscoveryController {
    private boolean showing = true;

    public void hide() {
        showing = false;
    }
}
