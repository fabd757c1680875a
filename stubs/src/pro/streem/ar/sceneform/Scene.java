// Stand-in for the unserved Sceneform (Streem fork) library: only the members this app calls.
package pro.streem.ar.sceneform;

/** The root of the node tree of an ArSceneView. */
public class Scene extends NodeParent {
}
