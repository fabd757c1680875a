// Stand-in for the unserved Sceneform (Streem fork) library: only the members this app calls.
// There is no camera feed or renderer: the view is empty and holds the scene and plane renderer.
package pro.streem.ar.sceneform;

import android.content.Context;
import android.view.View;

import pro.streem.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends View {
    private final Scene scene = new Scene();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();

    public ArSceneView(Context context) {
        super(context);
    }

    public Scene getScene() {
        return scene;
    }

    public PlaneRenderer getPlaneRenderer() {
        return planeRenderer;
    }
}
