package uk.ac.obtero.cass.lancsbox.gui.opengl;

/**
 * By adding and registering this listener, methods in the implementing class will be notified on the event
 * of movement by the relevant graph node.
 *
 */
public interface MoveListener {
    /**
     * Called by the relevant graph node when it has been moved.
     * @param node The relevant graph node (with a new position)
     */
    public void moved(Node node);
}
