package uk.ac.obtero.cass.lancsbox.gui.opengl;

/**
 * The base visitor's hooks do nothing. Subclasses override visit, down and up as needed.
 */
public class Visitor {
    
    /**
     * <p>Whether the update process needs to be stopped</p>
     */
    protected boolean stop = false;
    
    /**
     * <p>Visitor method</p>
     */
    public void visit(Node each) {}
    
    /**
     * <p>Ascent method (when visitor is moving towards
     * the root)</p>
     */
    public void up() {}
    
    /**
     * <p>Descent method (when visitor is moving away from
     * the root)</p>
     */
    public void down() {}
    
    /**
     * <p>Check state of stop flag</p>
     * 
     * @return
     */
    public boolean isStop() {
      // The base class never sets stop. Only subclasses can raise it, since the field is
      // protected.
      return stop;
    }
  }
