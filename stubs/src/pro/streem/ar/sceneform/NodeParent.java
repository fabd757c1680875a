// Stand-in for the unserved Sceneform (Streem fork) library: only the members this app calls.
package pro.streem.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds child nodes in the order they were added; a node has at most one parent. */
public abstract class NodeParent {
    private final ArrayList<Node> children = new ArrayList<>();

    public final List<Node> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public final void addChild(Node child) {
        if (child.getParent() == this) return;
        if (child.getParent() != null) child.getParent().removeChild(child);
        children.add(child);
        child.parent = this;
    }

    public final void removeChild(Node child) {
        if (children.remove(child)) child.parent = null;
    }
}
