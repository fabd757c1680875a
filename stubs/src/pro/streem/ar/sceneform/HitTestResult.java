// Stand-in for the unserved Sceneform (Streem fork) library: only the members this app calls.
package pro.streem.ar.sceneform;

public class HitTestResult {
}
