package uk.ac.obtero.cass.lancsbox.gui.opengl;

import com.jogamp.opengl.util.FPSAnimator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

/**
 * The SceneGraph class manages all Model objects (via Node) which are to be
 * drawn by the Scene. In addition to this, it can manage transforms onto the
 * Model architecture.
 * 
 * To add objects to this class simply create a new instance of Model and then
 * add it via this classes methods.
 */
public class SceneGraph {
    // =====================================
    // MODEL RELATED (SCENE GRAPH) VARIABLES
    // =====================================
    protected RootNode root = new RootNode();
    /**
     * Separate tree drawn on top of the scene. Its Text3d models are never registered as labels,
     * so text zoom leaves them alone. Scene hides it during screenshots.
     */
    protected RootNode overlay = new RootNode();

    // Represents labels which are currently present in the scene
    protected HashSet<Text3d> labels = new HashSet<Text3d>();

    // Represents models which are able to be clicked
    protected ArrayList<Model> clickable = new ArrayList<Model>();

    // Instance of scene which this scene graph is tied to
    protected Scene scene = null;
    private FPSAnimator animator = null;

    public SceneGraph(Scene scene, FPSAnimator animator) {
        this.scene = scene;
        this.animator = animator;
    }

    public RootNode overlay() {
        return overlay;
    }

    public RootNode root() {
        return root;
    }

    public HashSet<Text3d> labels() {
        return labels;
    }

    public ArrayList<Model> getClickable() {
        return clickable;
    }

    public void removeClickable(Model model) {
        clickable.remove(model);
    }

    public void removeLabel(Text3d label) {
        labels.remove(label);
    }

    public void addModel(Node rootNode, Model m) {
        rootNode.addChild(m);
        // This model is directly in the scene graph, so validate it
        validateChildren(m);
        // Restarts drawing after clear() paused the animator.
        if (animator.isPaused()) {
            animator.resume();
        }
    }

    public void validateChildren(Model root) {
        // Determines if the top level model is to go in the main graph (root, default)
        // or the overlay
        RootNode top = getRootNode(root);
        if (top == null) {
            top = this.root;
        }
        // The whole top-level tree is walked first, then m's subtree is walked again. The contains
        // checks keep these repeated walks from adding duplicates.
        boolean isOverlay = top == overlay();
        // Revalidate everything under the top level node
        validateAllChildren(top);

        // Recursively validate all the children. Use a stack to avoid stack overflows
        // when processing big sub-trees
        Stack<Model> walk = new Stack<>();
        walk.push(root);
        validatationWalk(walk, isOverlay);
    }

    public void validateAllChildren(RootNode top) {
        boolean isOverlay = top == overlay();
        Stack<Model> walk = new Stack<>();
        for (Node child : top.getChildren()) {
            if (child instanceof Model) {
                walk.push((Model) child);
            }
        }
        // Walks every model below the top node (the top node itself is not included)
        validatationWalk(walk, isOverlay);
    }

    /**
     * Iterative, so deep trees cannot overflow the call stack. It assumes every child of a Model
     * is itself a Model; any other node type would fail the cast below. Note that
     * clickable.contains() is a linear search for each model.
     */
    private void validatationWalk(Stack<Model> walk, boolean isOverlay) {
        boolean isClickable = false;
        while (!walk.isEmpty()) {
            Model next = walk.pop();

            isClickable = next.isClickable();
            // Adds this model to the list of models which can be clicked, so that it can
            // be manged by the click detector
            if (isClickable && !clickable.contains(next)) {
                clickable.add(next);
            }

            // Adds this model to the set of labels so that it can be managed by the label
            // handler
            if (next instanceof Text3d && !isOverlay) {
                Text3d label = (Text3d) next;
                if (!labels.contains(label)) {
                    labels.add(label);
                }
            }

            // Validate the children of this model
            for (Node child : next.getChildren()) {
                walk.push((Model) child);
            }
        }
    }

    /**
     * Includes node itself. Returns the nearest RootNode ancestor, or null when there is none.
     */
    public static RootNode getRootNode(Node node) {
        Node parent = node;
        while (parent != null) {
            if (parent instanceof RootNode) {
                return (RootNode) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /** Clears the scene of all models. */
    public void clear() {
        // The animator stays paused until addModel() is called. Clearing clickable and labels too
        // keeps hit tests and text zoom from reaching removed models.
        animator.pause();

        root.children.clear();
        overlay.children.clear();
        clickable.clear();
        labels.clear();
    }

    /**
     * Calls the visit() method on the typical depth-first search pattern through
     * the scene graph.
     * 
     * The order of traversal is **not** defined in the default implementation (i.e.
     * class node traverses the tree with no order) but other scene graph
     * implementations may choose to define some order.
     * 
     * @param startWith The node which begins the traversal
     * @param vis       The Visitor implementation, which will call the visit()
     *                  method on each node
     */
    public void visit(Node startWith, Visitor vis) {
        // An invisible start node produces no visit, down() or up() calls at all. Invisible
        // children are skipped together with their whole subtrees.
        if (!startWith.isVisible()) {
            return;
        }

        // A DFS that avoids stack overflow issues with excessively large graphs
        // State data to handle traversal iteratively
        Stack<NodeVisit> walk = new Stack<NodeVisit>();
        // Counts of siblings still pending at each level. Example: a start node with visible
        // children A and B. The start node is visited, then down(), then B, then A (siblings run
        // last to first). Then up() is called, and up() again as the start node is popped, so up()
        // is called once more than down().
        Stack<Integer> layers = new Stack<>();

        // The starting point
        walk.push(new NodeVisit(startWith));
        layers.push(1);

        while (!walk.isEmpty()) {
            // Get the node the be visited - not a child
            NodeVisit nextVisit = walk.peek();
            Node next = nextVisit.getNode();
            boolean visitNext = nextVisit.shouldVisit();

            // Number of visible children pushed for this node; the node is visited
            // before its children (pre order traversal)
            int childrenAdded = 0;

            // Visit the node, if it has not already been visited
            if (visitNext) {
                vis.visit(next);
                nextVisit.visit();

                // Add the children of this node to the walk stack
                for (Node child : next.getChildren()) {
                    if (child.isVisible) {
                        walk.push(new NodeVisit(child));
                        childrenAdded++;
                    }
                }
            }

            if (childrenAdded > 0) {
                // Perform the descent on the visitor
                vis.down();

                // Add the number of children added that were added
                layers.push(childrenAdded);
            } else {
                // No children were added, remove this node and perform ascent
                walk.pop();

                // Ascend until a level with children left is reached
                int currentLayer = layers.peek();

                if (currentLayer <= 1) {
                    // All children done
                    layers.pop();
                    vis.up();
                } else {
                    // Take one child away
                    layers.setElementAt(currentLayer - 1, layers.size() - 1);
                }
            }
        }

    }

    private class NodeVisit {
        private Node node = null;
        private boolean shouldVisit = true;

        public NodeVisit(Node node) {
            this.node = node;
        }

        public Node getNode() {
            return node;
        }

        public void visit() {
            shouldVisit = false;
        }

        public boolean shouldVisit() {
            return shouldVisit;
        }
    }
}
