// Stand-in for the unserved Sceneform (Streem fork) library: only the members this app calls.
// A real fragment whose view is an empty ArSceneView (no camera, no AR session).
package pro.streem.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pro.streem.ar.sceneform.ArSceneView;

public class ArFragment extends Fragment {
    private ArSceneView arSceneView;
    private final PlaneDiscoveryController planeDiscoveryController = new PlaneDiscoveryController();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        arSceneView = new ArSceneView(requireContext());
        return arSceneView;
    }

    /** Null until the fragment's view is created. */
    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public PlaneDiscoveryController getPlaneDiscoveryController() {
        return planeDiscoveryController;
    }
}
