// Stand-in for the unserved Sceneform (Streem fork) library: only the members this app calls.
// The stand-in has no tracked anchor, so an AnchorNode is a plain node at the scene root.
package pro.streem.ar.sceneform;

public class AnchorNode extends Node {
}
