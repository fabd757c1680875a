// Stand-in for the unserved Sceneform (Streem fork) library: only the members this app calls.
package pro.streem.ar.sceneform.rendering;

import android.view.View;

import pro.streem.ar.sceneform.math.Vector3;

/** Gives the size in metres a view takes in the scene. */
public interface ViewSizer {
    Vector3 getSize(View view);
}
